/*
 * Base for fragments shown inside a dialog-style host activity. Each subclass supplies a layout
 * and sets the host's title and buttons, and the host forwards button clicks back here. After
 * inflation, onActivityCreated casts the activity to DialogActivityContainer, calls
 * configureContainer and then setupViews, so views are looked up only once the activity's layout
 * exists. OK and Cancel finish the host with DIALOG_OK or DIALOG_CANCEL as the result code.
 */
package com.welvavex.mobile.android.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvavex.mobile.android.ITripEditActivity;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.android.WelvavexFragment;

public abstract class DialogActivityFragment extends WelvavexFragment {
    /**
     * These are custom result codes and differ from Activity.RESULT_OK (-1) and RESULT_CANCELED
     * (0), so callers must compare against these constants.
     */
    public static final int DIALOG_OK = 1;
    public static final int DIALOG_CANCEL = 2;

    protected abstract int dialogLayout();
    public abstract void configureContainer(DialogActivityContainer container);
    /**
     * Does nothing by default; subclasses override it to read their input values from a Bundle.
     */
    public void initFromActivityExtras(Bundle savedInstanceState){}

    public interface DialogActivityContainer{
        void setTitle(String title);
        void configureOKButton(String okText);
        void configureCancelButton(String cancelText);
        void configureOtherButton(String text);
        void configureOtherButton(int imageId, String description);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(dialogLayout(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host activity must implement DialogActivityContainer, or this cast throws
        // ClassCastException.
        configureContainer((DialogActivityContainer)getActivity());

        setupViews();
    }

    protected void setupViews(){}

    protected ITripEditActivity getTripEditActivity(){
        return (ITripEditActivity)getActivity();
    }

    protected OutdoorsBaseActivity getOutdoorsActivity(){
        return (OutdoorsBaseActivity)getActivity();
    }

    protected OutdoorsApplication getOutdoorsApplication() {
        return (OutdoorsApplication)getActivity().getApplication();
    }

    public void okButtonClicked(){
        getActivity().setResult(DIALOG_OK);
        getActivity().finish();
    }

    public void cancelButtonClicked(){
        getActivity().setResult(DIALOG_CANCEL);
        getActivity().finish();
    }

    public void otherClicked(){}

    protected void showDialog(DialogFragment dialogFragment){
        showDialog(dialogFragment, "dialog");
    }

    protected void showDialog(DialogFragment dialogFragment, String tag){
        // A theme of 0 lets DialogFragment pick the default theme for the no-title style.
        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dialogFragment.show(getFragmentManager(), tag);
    }
}
