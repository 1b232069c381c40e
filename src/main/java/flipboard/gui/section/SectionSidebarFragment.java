/*
 * Shows a section's sidebar magazines in a RecyclerView managed by a MelsaRixController.
 * newInstance stores the section id and the navigation source in the arguments. onCreate resolves
 * the section through the user's getOrCreateSectionByFields. onCreateView subscribes to the
 * section's sidebar groups and hands the controller the items of the first magazine group,
 * converted to magazines. Tapping an item opens that magazine's section through ActivityNavigator,
 * passing navFrom along.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import flipboard.activities.LifecycleFragment;
import flipboard.model.SidebarGroup;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import app.melsarix.MelsaRixController;
import app.melsarix.MelsaRixItem;

import ads2.ActivityNavigator;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.Iterator;
import java.util.List;

public class SectionSidebarFragment extends LifecycleFragment {
    private Section section;
    String navFrom = null;

    public static SectionSidebarFragment newInstance(String str, String str2) {
        SectionSidebarFragment sectionSidebarFragment = new SectionSidebarFragment();
        Bundle bundle = new Bundle();
        bundle.putString("argument_section_id", str);
        bundle.putString("argument_nav_from", str2);
        sectionSidebarFragment.setArguments(bundle);
        return sectionSidebarFragment;
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        if (getArguments() != null) {
            // Without arguments, both section and navFrom stay null, and onCreateView relies on
            // section being set.
            this.navFrom = arguments.getString("argument_nav_from");
            String string = arguments.getString("argument_section_id");
            Section sectionByFields = FlipboardManager.getInstance().getUser().getOrCreateSectionByFields(string, null, null, null, null, false);
            this.section = sectionByFields;
        }
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        final MelsaRixController melsaRixController = new MelsaRixController(recyclerView, false, false, null);
        melsaRixController.setItemActionListener(new MelsaRixController.ItemActionListener() {
            @Override // app.melsarix.MelsaRixController.ItemActionListener
            public void onItemAction(MelsaRixItem melsaRixItem) {
                // The cast assumes every item the controller reports is a GridProfileItem. Its
                // magazine's remoteid picks the section to open.
                ActivityNavigator.openSection(SectionSidebarFragment.this.getActivity(), ((MelsaRixItem.GridProfileItem) melsaRixItem).getMagazine().remoteid, SectionSidebarFragment.this.navFrom);
            }
        });
        this.section.getSidebarGroups().subscribe(new Consumer<List<SidebarGroup>>() {
            @Override
            public void accept(List<SidebarGroup> list) {
                if (list != null) {
                    // Show the first group that holds magazines.
                    Iterator<SidebarGroup> iterator = list.iterator();
                    SidebarGroup sidebarGroup;
                    do {
                        // If no group qualifies, the callback returns and the controller keeps no
                        // magazines.
                        if (!iterator.hasNext()) {
                            return;
                        }
                        sidebarGroup = iterator.next();
                    } while (sidebarGroup.items == null || !sidebarGroup.isMagazineUsageType());
                    // Only this first qualifying group is shown, and any later magazine groups are
                    // ignored.
                    melsaRixController.setMagazines(ConversionHelper.feedItemListToMagazineList(sidebarGroup.items));
                }
            }
        });
        return recyclerView;
    }
}
