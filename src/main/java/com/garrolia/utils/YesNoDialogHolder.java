/*
 * Looks up the yes button, the no button and the message view inside a given dialog view once, at
 * construction, and hands them out through getters. The view must contain those ids; any that are
 * missing are returned as null.
 */
package com.garrolia.utils;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrolia.ageofmagic.R;

public class YesNoDialogHolder
{
    private View dialog;
    private Button yesButton;
    private Button noButton;
    private TextView message;

    public YesNoDialogHolder(View _dialog)
    {
        dialog = _dialog;
        yesButton = dialog.findViewById(R.id.yes_no_dialog_yes_button);
        noButton = dialog.findViewById(R.id.yes_no_dialog_no_button);
        message = dialog.findViewById(R.id.yes_no_dialog_message);
    }

    public Button getYesButton()
    {
        return yesButton;
    }

    public Button getNoButton()
    {
        return noButton;
    }

    public View getDialog()
    {
        return dialog;
    }

    public TextView getMessageTextView()
    {
        return message;
    }
}
