/*
 * A message dialog with a title, a scrollable message and up to three buttons. The layout is
 * inflated in the constructor, so the setters can be called right after construction and before
 * show(). Each button setter sets the label, makes the button and the shared buttons bar visible,
 * and wraps the caller's listener so a tap runs it and then dismisses the dialog.
 */
package com.zalratec.dialog;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;

public class WarningDialog extends BaseDialog {
    private static final String TAG = WarningDialog.class.getName();

    private TextView titleView;
    private TextView messageView;

    private TextView finishButton;
    private TextView secondButton;
    private TextView thirdButton;

    private View buttonsBar;

    public WarningDialog(Context context) {
        super(context, R.style.CustomDialog);
        initViews();
    }

    private void initViews() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        titleView = (TextView) findViewById(R.id.title);
        messageView = (TextView) findViewById(R.id.message);
        // Lets a long message scroll inside its own TextView instead of growing the dialog.
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
        finishButton = (TextView) findViewById(R.id.recharge_finish);
        thirdButton = (TextView) findViewById(R.id.button3);
        secondButton = (TextView) findViewById(R.id.button2);
        buttonsBar = findViewById(R.id.buttons_bar);
        // Transparent window background, so only the layout's own shape shows.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
    }

    /**
     * Both setTitle overloads write into the layout's title view instead of the system title bar,
     * which is turned off.
     */
    @Override
    public void setTitle(int resid) {
        titleView.setText(resid);
    }

    @Override
    public void setTitle(CharSequence text) {
        titleView.setText(text);
    }

    public void setMessage(int resid) {
        messageView.setText(resid);
    }

    public void setMessage(CharSequence resid) {
        messageView.setText(resid);
    }

    /**
     * The listener may be null; the tap then only dismisses the dialog.
     */
    public void setFinishButton(CharSequence text, final View.OnClickListener listener) {
        finishButton.setText(text);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onClick(view);
                }
                // Runs after the caller's listener, so that listener sees the dialog still shown
                // and need not dismiss it itself.
                dismiss();
            }
        });
        // Buttons become visible only through these setters, so a button that is never set keeps
        // whatever visibility the layout gives it.
        finishButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }

    public void setFinishButton(int textId, final View.OnClickListener listener) {
        finishButton.setText(textId);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onClick(view);
                }
                dismiss();
            }
        });
        finishButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }

    /**
     * Same wrapping as the finish button: a null listener is allowed, and dismiss always follows.
     */
    public void setSecondButton(CharSequence text, final View.OnClickListener listener) {
        secondButton.setText(text);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onClick(view);
                }
                dismiss();
            }
        });
        secondButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }

    public void resetSecondButtonColor(){
        // Sets the second button's text to the black color resource, overriding the layout's
        // color.
        secondButton.setTextColor(getContext().getResources().getColor(R.color.black));
    }

    public void setSecondButton(int textId, final View.OnClickListener listener) {
        secondButton.setText(textId);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onClick(view);
                }
                dismiss();
            }
        });
        secondButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }

    /**
     * The third button has only a resource id overload.
     */
    public void setThirdButton(int textId, final View.OnClickListener listener) {
        thirdButton.setText(textId);
        thirdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onClick(view);
                }
                dismiss();
            }
        });
        thirdButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }
    /**
     * The setContentView, show and dismiss overrides only call the base class and add no behavior.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
