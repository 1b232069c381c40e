/*
 * Abstract frame layout for education cards. It inflates a shared layout, caches its title, body,
 * background, button and header icon, and registers itself as the click listener for the
 * background and the button. Subclasses supply onClick and bindItem. setItem stores the item
 * before calling bindItem, so bindItem can read it.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import flipboard.core.R;

public abstract class EducationModuleView<E> extends FrameLayout implements View.OnClickListener {
    protected FLTextView titleView;
    protected FLTextView bodyView;
    protected FLMediaView backgroundView;
    protected FLButton actionButton;
    protected ImageView headerIcon;
    protected E item;

    public EducationModuleView(Context context) {
        this(context, null);
    }

    public EducationModuleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EducationModuleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The child fields are filled during construction, so they are ready before any setItem
        // call.
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.generic_education_view, this);
        titleView = findViewById(R.id.edu_module_title);
        bodyView = findViewById(R.id.edu_module_body);
        backgroundView = findViewById(R.id.edu_module_background);
        actionButton = findViewById(R.id.edu_module_button);
        headerIcon = findViewById(R.id.edu_module_header_icon);

        backgroundView.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    public void setItem(E item) {
        this.item = item;
        bindItem();
    }

    protected abstract void bindItem();
}
