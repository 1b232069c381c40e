/*
 * A fragment whose only work is to inflate the empty-magazine layout without attaching it, leaving
 * the fragment framework to add the returned view to the container.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.LifecycleFragment;
import flipboard.core.R;

public class EmptyMagazineFragment extends LifecycleFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.empty_magazine, container, false);
	}
}
