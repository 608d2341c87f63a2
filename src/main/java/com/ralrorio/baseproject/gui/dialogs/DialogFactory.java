package com.ralrorio.baseproject.gui.dialogs;

import android.os.Bundle;

import com.ralrorio.baseproject.gui.activities.BaseActivity;
import com.ralrorio.baseproject.util.Util;
import com.nicogamer.apliarte.R;

public class DialogFactory {

    /**
     * A dialog showing the app's layout of that name, or null when there is no such layout.
     */
    public static BaseDialogFragment createDialog(String name, BaseActivity activity) {
        // The activity is not used in building the dialog.
        int layout = Util.getResId(name, R.layout.class);
        // A name with no layout, such as "no_such_layout", gives null and no dialog.
        if (layout <= 0) {
            return null;
        }
        BaseDialogFragment dialog = new BaseDialogFragment();
        // Passed as an argument, which Android keeps when it recreates the fragment.
        Bundle args = new Bundle();
        args.putInt(BaseDialogFragment.LAYOUT, layout);
        dialog.setArguments(args);
        return dialog;
    }
}
