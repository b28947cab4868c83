/*
 * An info dialog with a fixed layout and overlay background, and an optional text for its dismiss
 * button. create() adds the button text to the base arguments and fixes the style to
 * BASE_INFO_DIALOG. onCreateView builds on the base view and routes clicks on the window, root,
 * dismiss button and close view to a single listener that dismisses the dialog.
 */
package com.alroto.android.starzcommon.util.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alroto.starzplay.android.R;

public abstract class InfoDialogFragment<
        D extends InfoDialogFragment<D,DL>,
		DL extends BaseDialogFragment.DismissListener<D>>
        extends TypedDialogFragment<D,DL>
{
    /**
     * A click on any of the four views dismisses, including the dialog_root view itself.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if( (v.getId() == R.id.dialog_window) ||
                    (v.getId() == R.id.dialog_root) ||
                    (v.getId() == R.id.dismiss_button) ||
                    (v.getId() == R.id.dialog_close))
            {
                dismiss();
            }
        }
    };

    private static final String BUTTON_TEXT = "BUTTON_TEXT";

    /**
     * An empty or null buttonText stores nothing, so the layout's own button text stays.
     */
    public static <DL extends DismissListener<D>,D extends InfoDialogFragment<D,DL>> D create(
            @NonNull Class<D> type, @NonNull Class<DL> listenerClass,
            String title, String message, String buttonText)
    {
        D dlg = BaseDialogFragment.create(type,listenerClass,title,message,R.style.BASE_INFO_DIALOG);
        if(!TextUtils.isEmpty(buttonText))
            dlg.getArguments().putString(BUTTON_TEXT,buttonText);

        return dlg;
    }

    @Override
    public final View createContentView(LayoutInflater inflater) {
        // Inflated without a parent. The base class reads the dialog ids from this layout.
        View root = inflater.inflate(R.layout.info_dialog,null,false);
        return root;
    }

    @Override
    public final int getBackgroundResId() {
        return R.color.base_info_dialog_overlay;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater,container,savedInstanceState);

        Bundle arguments = getArguments();

        View closeButton = root.findViewById(R.id.dismiss_button);
        View rootButton = root.findViewById(R.id.dialog_close);
        View.OnClickListener onClick = clickListener;
        if(closeButton != null)
        {
            // A TextView button shows the stored text. An ActionCallback button only has onAction
            // invoked, and the text is not applied to it.
            if(arguments.containsKey(BUTTON_TEXT))
            {
                if(closeButton instanceof TextView)
                    ((TextView)closeButton).setText(arguments.getString(BUTTON_TEXT));
                else if(closeButton instanceof ActionCallback)
                    ((ActionCallback)closeButton).onAction();
            }

            closeButton.setOnClickListener(onClick);
        }

        if(rootButton != null)
            rootButton.setOnClickListener(onClick);

        // The layout must contain both ids, because the looked-up views are used without a null
        // check.
        root.findViewById(R.id.dialog_window).setOnClickListener(onClick);
        root.findViewById(R.id.dialog_root).setOnClickListener(onClick);

        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
