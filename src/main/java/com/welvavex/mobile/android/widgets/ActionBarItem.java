/*
 * Represents one button of a popup action bar: an icon resource, an optional text label and a
 * callback. actionView builds the button's view and ties a tap on the icon to the callback. The
 * owning bar is passed to the callback so the action can act on it, for example by calling
 * dismiss.
 */
package com.welvavex.mobile.android.widgets;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavex.mobile.android.R;

public class ActionBarItem {
    /**
     * Runs when the item's icon is tapped and receives the bar that built the view.
     */
    public interface ItemAction {
        void action(PopupActionBar popupActionBar);
    }

    private final int iconResource;

    private final String itemLabel;

    private Drawable iconDrawable = null;

    private final ItemAction itemAction;

    public ActionBarItem(int iconId, ItemAction action) {
        iconResource = iconId;
        itemAction = action;
        this.itemLabel = null;
    }

    public ActionBarItem(int iconId, String label, ItemAction action) {
        iconResource = iconId;
        itemAction = action;
        itemLabel = label;
    }

    /**
     * Each call inflates a new view with no parent, so the caller must add it to a container. The
     * click listener keeps a reference to the given bar and passes it to the action on every tap.
     */
    View actionView(final PopupActionBar actionBar, LayoutInflater inflater) {
        View contentView = inflater.inflate(R.layout.actionbar_item, null);
        TextView textView = (TextView) contentView
                .findViewById(R.id.ActionLabel);
        // A null label hides the text view with GONE, so it takes no space and only the icon
        // shows.
        if (itemLabel != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(itemLabel);
        } else {
            textView.setVisibility(View.GONE);
        }
        ImageView itemButton = (ImageView) contentView
                .findViewById(R.id.ActionImage);
        itemButton.setImageResource(iconResource);
        itemButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                itemAction.action(actionBar);

            }

        });
        return contentView;
    }

    public int getIconResource() {
        return iconResource;
    }

    public String getItemLabel() {
        return itemLabel;
    }

    public ItemAction getItemAction() {
        return itemAction;
    }
}
