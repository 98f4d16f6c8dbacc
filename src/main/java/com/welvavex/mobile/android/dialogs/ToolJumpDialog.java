/*
 * Shows a grid of tools built from three resource arrays read side by side: labels, icons and
 * activity class names. Tapping a tool's icon or label runs its action, which records that tool's
 * class name and dismisses the dialog. A caller can then read getActivityName after the dialog
 * closes, and it stays null if the dialog was closed any other way.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;

import java.util.ArrayList;

/*
 * ToolJumpDialog displays a quick-jump panel that navigates the user
 * to key tools and starting points in the application
 */
public class ToolJumpDialog extends Dialog {

	/**
	 * Null until a tool is chosen.
	 */
	private String activityName;
	protected View toolView;
	protected ViewGroup toolViewLayout;

	/**
	 * Getter for the activity name of whatever activity was selected
	 *  @return String
	 */
	public String getActivityName() {
		return activityName;
	}

	/**
	 * Constructor for ToolJumpDialog
	 * @param context Context it is being used within.
	 */
	public ToolJumpDialog(Context context) {

		super(context, R.style.DefaultDialogTheme);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_jump);
		GridView toolsGrid = (GridView) findViewById(R.id.ToolsView);
		toolsGrid.setAdapter(new ToolsAdapter(getContext(), toolActionItems(getContext())));

	}

	/* build an arraylist of these from the lists in R.array */
	private ArrayList<ActionBarItem> toolActionItems(Context context) {
		Resources res = context.getResources();
		// All three arrays are read at the same index and the icon array's length sets the tool
		// count, so tool_names and tool_classes need at least that many entries.
		CharSequence[] toolNames = res.getTextArray(R.array.tool_names);
		TypedArray toolIcons = res.obtainTypedArray(R.array.tool_icons);
		int[] icons = new int[toolIcons.length()];
		for (int i = 0; i < toolIcons.length(); i++)
			icons[i] = toolIcons.getResourceId(i, 0);

		/* class names of the activities each tool opens */
		CharSequence[] toolClasses = res.getTextArray(R.array.tool_classes);

		/* build a list of ActionBarItems */
		ArrayList<ActionBarItem> tools = new ArrayList<ActionBarItem>(4);
		for (int i = 0; i < toolIcons.length(); i++) {
			// Copied into a final local so each item's action keeps its own class name.
			final String tmpActivityName = toolClasses[i].toString();
			String toolString = toolNames[i].toString();
			ActionBarItem item = new ActionBarItem(toolIcons.getResourceId(i, 0), toolString, new ActionBarItem.ItemAction() {
				@Override
				public void action(PopupActionBar parent) {
					// Sets the field the caller reads once the dialog is dismissed.
					activityName = tmpActivityName;
					dismiss();
				}
			});
			tools.add(item);
		}
		// A TypedArray must be recycled after use, and every icon id has already been copied into
		// the items.
		toolIcons.recycle();
		return tools;
	}

	private class ToolsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// getView reads items directly, so this returns null and every id below is 0.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public ToolsAdapter(Context context, ArrayList<ActionBarItem> items) {
			super();
			this.items = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		@Override
		public View getView(final int position, View recycleToolView, ViewGroup parent) {
			// Reuses the cell the grid passes back when there is one, and inflates only for a new
			// cell.
			final View toolView = recycleToolView == null ? inflater.inflate(R.layout.tool_grid_item, null) : recycleToolView;
			ImageButton itemButton = (ImageButton) toolView.findViewById(R.id.ToolImage);
			TextView labelView = null;
			String label = items.get(position).getItemLabel();
			// A null label leaves the label view as it is.
			if (label != null) {
				labelView = (TextView) toolView.findViewById(R.id.ToolLabel);
				labelView.setText(items.get(position).getItemLabel());
				labelView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Passes null as the parent bar, since the actions built in
						// toolActionItems do not use it.
						items.get(position).getItemAction().action(null);
					}
				});
			}
		
			itemButton.setImageResource(items.get(position).getIconResource());
			itemButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Runs the same action as the label, so both targets pick the same tool.
					items.get(position).getItemAction().action(null);
				}
			});

			return toolView;
		}

		ArrayList<ActionBarItem> items;
		private LayoutInflater inflater;
	}
}
