package app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.handheld.ui.view.PINDigitEditText;
import com.alroto.starzplay.android.R;

/**
 * Base of the four-digit PIN dialogs. It shows a title, a message and four one-digit boxes; each
 * subclass supplies the watcher that moves focus on and decides what a complete PIN does, and
 * observes the PIN operation it submits (onChanged). The arguments say whether the dialog is shown
 * again after a wrong PIN (retry) and whether it only asks for the PIN (enterPinMode).
 */
public abstract class CodeInputScreen extends BaseDialogFragment implements Observer {

    private static final String ARG_RETRY = "code_input.retry";
    private static final String ARG_ENTER_PIN_MODE = "code_input.enter_pin_mode";

    public final String logTag = AppUtil.describeObject(this);

    public Context context;
    public TextView titleText;
    public TextView messageText;
    public View progressView;
    public PINDigitEditText firstDigitBox;
    public PINDigitEditText secondDigitBox;
    public PINDigitEditText thirdDigitBox;
    public PINDigitEditText fourthDigitBox;
    /** The PIN read from the boxes when they were last complete. */
    public String pin;
    public boolean retry;
    public boolean enterPinMode;

    /**
     * Creates the dialog of type with listener type listenerClass and shows it for owner.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void showInputDialog(Class<? extends CodeInputScreen> type, Class<?> listenerClass,
                                       boolean retry, boolean enterPinMode, LifecycleOwner owner, String caller) {
        CodeInputScreen dialog = (CodeInputScreen) BaseDialogFragment.create((Class) type, (Class) listenerClass, null, null, NO_STYLE);
        dialog.getArguments().putBoolean(ARG_RETRY, retry);
        dialog.getArguments().putBoolean(ARG_ENTER_PIN_MODE, enterPinMode);
        BaseDialogFragment.show(dialog, caller, owner, null);
    }

    /** The watcher of a digit box: what happens when a digit is typed into it. */
    public abstract TextWatcher createTextWatcher(PINDigitEditText box);

    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.code_input_screen, null);
    }

    @Override
    public int getBackgroundResId() {
        return R.color.base_info_dialog_overlay;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        context = getContext();
        Bundle args = getArguments();
        if (args != null) {
            retry = args.getBoolean(ARG_RETRY, false);
            enterPinMode = args.getBoolean(ARG_ENTER_PIN_MODE, false);
        }
        titleText = (TextView) view.findViewById(R.id.dialog_title);
        messageText = (TextView) view.findViewById(R.id.dialog_text);
        progressView = view.findViewById(R.id.pin_progress);
        firstDigitBox = (PINDigitEditText) view.findViewById(R.id.pin_digit_1);
        secondDigitBox = (PINDigitEditText) view.findViewById(R.id.pin_digit_2);
        thirdDigitBox = (PINDigitEditText) view.findViewById(R.id.pin_digit_3);
        fourthDigitBox = (PINDigitEditText) view.findViewById(R.id.pin_digit_4);
        // Each box but the last moves focus to the next one; subclasses add the last box's own.
        firstDigitBox.addTextChangedListener(createTextWatcher(secondDigitBox));
        secondDigitBox.addTextChangedListener(createTextWatcher(thirdDigitBox));
        thirdDigitBox.addTextChangedListener(createTextWatcher(fourthDigitBox));
        PinDigitListener backListener = new PinDigitListener(this);
        for (PINDigitEditText box : new PINDigitEditText[]{firstDigitBox, secondDigitBox, thirdDigitBox, fourthDigitBox}) {
            box.setOnBackPressedListener(backListener);
        }
        firstDigitBox.requestFocus();
        return view;
    }

    /** Asked again after a wrong PIN (retry), the prompt says so in place of the dialog's message. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (retry) {
            messageText.setText(R.string.wrong_pin_try_again);
        }
    }

    /** The four digits typed, in order. */
    public final String readPin() {
        return "" + firstDigitBox.getText() + secondDigitBox.getText() + thirdDigitBox.getText() + fourthDigitBox.getText();
    }

    /** A PIN is four decimal digits. */
    public final boolean isPinValid() {
        return pin != null && pin.matches("[0-9]{4}");
    }

    /** Back in a digit box closes the dialog. */
    public void onBackKey() {
        dismiss();
    }
}
