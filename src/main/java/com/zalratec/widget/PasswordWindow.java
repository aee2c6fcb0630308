/*
 * Shows a dialog with a ten-key pad that collects a four-digit password and masks each entered
 * digit with an asterisk in one of four slots. On show(), the abstract isPwdSetted() picks one of
 * two modes. In setup mode the code is typed twice and passed to setPassword() only if both
 * entries match; in login mode one entry goes to isPasswordValid(). Digit clicks drive
 * onBtnNumberPressed(), a state machine over mFirstSet, mReInput and mPressNum, while the touch
 * listener on each digit key writes the asterisks. Results reach the PasswordCallback as success()
 * after a good entry or failure() after the quit button.
 */
package com.zalratec.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.R;
import com.utils.log.Log;

public abstract class PasswordWindow
{    
    private Dialog          mDialog;    

    /**
     * One click handler shared by the ten digit keys and the quit and clear buttons; it dispatches
     * on the view id.
     */
    onClickListener         listener = null;
    
    TextView                mTitle   =  null;

    onTouchListener         mTouchListener = null;  //点击防抖动
    
    TextView mBtnPasswordQuit = null;
    TextView mBtnPasswordClear = null;

    /**
     * Ordered so that a key's index in this array is the digit it enters, which
     * onBtnNumberPressed() relies on to turn a view id into a number.
     */
    private int[] mBtnIdArray = new int[]{
        R.id.btn_password_0,
        R.id.btn_password_1,
        R.id.btn_password_2,
        R.id.btn_password_3,
        R.id.btn_password_4,
        R.id.btn_password_5,
        R.id.btn_password_6,
        R.id.btn_password_7,
        R.id.btn_password_8,
        R.id.btn_password_9,
    };
    
    final int               mBtnNum = mBtnIdArray.length ;
    
    /**
     * The four asterisk slots. Their count must stay at four, since onBtnNumberPressed() completes
     * an entry at its fourth digit (mPressNum 3) and the touch listener indexes this array with
     * mPressNum.
     */
    private int[] mTextIdArray = new int[]{
            R.id.tv_num_1,
            R.id.tv_num_2,
            R.id.tv_num_3,
            R.id.tv_num_4,
        };

    final int               mTextNum = mTextIdArray.length ;
    
    /**
     * Holds the first setup entry, or in login mode the attempt being typed; it is replaced by a
     * new builder at each entry's first digit.
     */
    StringBuilder           mFisrtPasswords = null;
    /**
     * Holds the setup confirmation entry, compared with mFisrtPasswords once it has four digits.
     */
    StringBuilder           mReInputPasswords = null;
    
    /**
     * Set by show(): true when no password is stored yet, which selects the two-entry setup flow.
     */
    boolean                 mFirstSet     = false;
    /**
     * In setup mode, true while the confirmation entry is being typed.
     */
    boolean                 mReInput      = false;
    /**
     * Digits typed so far in the current entry, 0 to 3. It returns to 0 when the fourth digit
     * completes the entry, and it also names the slot the next asterisk goes into.
     */
    int                     mPressNum     = 0;    
    
    PasswordCallback        mCallBack = null;
    
    Context                 mContext  =  null;
    
    boolean                 mCallClicked = false;
    /**
     * Where the last press on a digit key went down, in the key's own coordinates, used on release
     * to tell a tap from a drag.
     */
    int                     mLastTouchX  = 0;
    int                     mLastTouchY  = 0;
    
    TextView[]              mTextArray;
    Button[]                mNumBtnArray;
    
    /**
     * Inflates the dialog's layout once and binds the four slots, the quit and clear buttons and
     * the ten digit keys; the digit keys also get the touch listener so a tap shows its asterisk.
     * Every view id used here must exist in the layout, since each found view is used without a
     * null check.
     */
    public PasswordWindow(Context context)
    {
        mContext    = context;        
        mDialog     = new Dialog(context, R.style.OperatorBookDialog);
        
        //Bind view
        mDialog.setContentView(R.layout.dialog_password);
        
        Window layout = mDialog.getWindow();
        
        //Get text view
        mTextArray = new TextView[mTextNum];
        
        for(int no=0; no<mTextNum; no++)
        {
            mTextArray[no] = (TextView)layout.findViewById(mTextIdArray[no]);
        }
        
        listener = new onClickListener();
        mTouchListener = new onTouchListener();
        
        mBtnPasswordQuit = (TextView)layout.findViewById(R.id.btn_password_quit);
        mBtnPasswordClear = (TextView)layout.findViewById(R.id.btn_password_clear);        
        
        mBtnPasswordQuit.setOnClickListener(listener);
        mBtnPasswordClear.setOnClickListener(listener);
        
        mNumBtnArray = new Button[mBtnNum];
        
        for(int no=0; no<mBtnNum; no++)
        {
            mNumBtnArray[no] = (Button)layout.findViewById(mBtnIdArray[no]);
            mNumBtnArray[no].setOnClickListener(listener);
            mNumBtnArray[no].setOnTouchListener(mTouchListener);
        }
        
        mTitle = (TextView)layout.findViewById(R.id.text_dialog_password_title);
    }
    
    public void show()
    {
        // Drops digits left from an earlier session, since the same dialog and views are reused
        // and show() can run again.
        clear();
        
        // isPwdSetted() is asked on every show(), so a password stored by a completed setup
        // switches the next show() to login mode.
        if(false == isPwdSetted())
        {
            mFirstSet = true;
            mTitle.setText(mContext.getString(R.string.password_window_first_set_hint));
        }
        else
        {
            mFirstSet = false;
            mTitle.setText(mContext.getString(R.string.password_window_login_hint));
        }
        
        mDialog.show();
    }
    
    public void close()
    {
        // Dismisses the window; the same dialog and views can still be shown again.
        mDialog.dismiss();
    }
    
    public void setCallback(PasswordCallback callBack)
    {
        mCallBack = callBack;
    }
    
    /**
     * Resets the entry state and empties all four slots. Because it also sets mReInput to false, a
     * clear during setup confirmation restarts from the first entry.
     */
    private void clear()
    {
        mReInput       = false;   
        mPressNum      = 0;
        
        if(null != mFisrtPasswords)
        {
            mFisrtPasswords.delete(0, mFisrtPasswords.length());  
        }
        
        if(null != mReInputPasswords)
        {
            mReInputPasswords.delete(0, mReInputPasswords.length());  
        }
        
        for(int no=0; no<mTextNum; no++)
        {
            mTextArray[no].setText("");
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////
    private void onBtnNumberPressed(int id)
    {
        // Looks up the key's index in mBtnIdArray, which equals the digit; an id not in the array
        // leaves num at 0.
        int num = 0;
        
        for(int no=0; no<mBtnNum; no++)
        {
            if(mBtnIdArray[no] == id)
            {
                num = no;
                break;
            }
        }
        
        Log.error("debug", "press_num:"+mPressNum);
        
        if(mFirstSet)
        {
            if(false == mReInput)
            {
                // Cases 0 to 2 append and advance; case 3 appends the fourth digit, resets the
                // count and moves to confirmation with empty slots and a new title.
                switch(mPressNum)
                {
                //第一次输入(从来没有输入过密码)
                case 0: 
                    mFisrtPasswords = new StringBuilder();
                    mFisrtPasswords.append(num);
                    mPressNum++;
                    break;
                case 1:
                    mFisrtPasswords.append(num);
                    mPressNum++;
                    break;
                case 2:
                    mFisrtPasswords.append(num);
                    mPressNum++;
                    break;
                case 3:
                    mFisrtPasswords.append(num);
                    mPressNum      = 0;
                    mReInput       = true;                 
                    
                    mTitle.setText(mContext.getString(R.string.password_window_second_set_hint));
                    
                    //Clear text_view message
                    for(int no=0; no<mTextNum; no++)
                    {
                        mTextArray[no].setText("");
                    }
                    break;
                }
            }
            //第二次输入(从来没有输入过密码)
            else
            {
                switch(mPressNum)
                {
                case 0: 
                    mReInputPasswords = new StringBuilder();
                    mReInputPasswords.append(num);
                    mPressNum++;
                    break;
                case 1: 
                    mReInputPasswords.append(num);
                    mPressNum++;
                    break;
                case 2:
                    mReInputPasswords.append(num);
                    mPressNum++;
                    break;
                case 3:
                    mReInputPasswords.append(num);
                    mPressNum      = 0;
                    mReInput       = false;                   
                    
                    // Worked example: a first entry of 1234 confirmed with 1234 stores "1234"
                    // through setPassword(), reports success() and closes. A confirmation of 1235
                    // instead runs clear() and restores the first-set title, so both entries must
                    // be typed again.
                    if(mReInputPasswords.toString().equals(mFisrtPasswords.toString()))
                    {
                        setPassword(mReInputPasswords.toString());
                        if(null !=  mCallBack)
                        {
                            mCallBack.success();
                        }
                        close();
                    }
                    else
                    {
                        //提示输入错误
                        clear();
                        mTitle.setText(mContext.getString(R.string.password_window_first_set_hint));
                        Toast.makeText(mContext, 
                                mContext.getString(R.string.password_window_second_error_hint), 
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }
        else 
        {
            //登陆界面处理
            switch(mPressNum)
            {
            case 0: 
                mFisrtPasswords = new StringBuilder();
                mFisrtPasswords.append(num);
                mPressNum++;
                break;
            case 1: 
                mFisrtPasswords.append(num);
                mPressNum++;
                break;
            case 2:
                mFisrtPasswords.append(num);
                mPressNum++;
                break;
            // The fourth digit hands the whole four-digit string to isPasswordValid(). On success
            // the callback runs before close(); on failure the toast is shown and clear() empties
            // the slots for another try.
            case 3:
                mFisrtPasswords.append(num);
                mPressNum      = 0;            
                
                //判断密码正确
                if(isPasswordValid(mFisrtPasswords.toString()))
                {
                    if(null != mCallBack)
                    {
                        mCallBack.success();
                    }
                    close();
                }
                else
                {
                    Toast.makeText(mContext, 
                            mContext.getString(R.string.password_window_login_fail_hint), 
                            Toast.LENGTH_SHORT).show();
                    
                    clear();
                }
                break;
            }
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////
    protected abstract void setPassword(String password);
    /**
     * Receives the four typed digits as a string such as "0427"; returning true reports success()
     * and closes the dialog. Together with setPassword() above, which gets a string only after two
     * matching setup entries, these hooks leave storage to the subclass.
     */
    protected abstract boolean isPasswordValid(String password);
    /**
     * Checked at each show() to pick setup mode (false) or login mode (true).
     */
    protected abstract boolean isPwdSetted();

    ///////////////////////////////////////////////////////////////////////////////////////
    private class onClickListener implements View.OnClickListener
    {

        public onClickListener()
        {
            
        }
        
        @Override
        public void onClick(View v)
        {
            switch(v.getId())
            {
            case R.id.btn_password_1:
            case R.id.btn_password_2:
            case R.id.btn_password_3:
            case R.id.btn_password_4:
            case R.id.btn_password_5:
            case R.id.btn_password_6:
            case R.id.btn_password_7:
            case R.id.btn_password_8:
            case R.id.btn_password_9:
            case R.id.btn_password_0:
                onBtnNumberPressed(v.getId());
                mCallClicked = true;
                break;
            case R.id.btn_password_quit:
                // The dialog is dismissed before failure() runs, so the callback sees it closed.
                close();   
                if(null != mCallBack)
                {
                    mCallBack.failure();
                }
                break;
            case R.id.btn_password_clear:
                // Empties the current entry but leaves the dialog open.
                clear();
                break;
            }
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////
    private class onTouchListener implements View.OnTouchListener
    {
        public onTouchListener()
        {
            
        }
        
        /**
         * This listener runs before the key's own touch handling, so on ACTION_UP mPressNum still
         * names the slot of the digit being entered. Returning false leaves the event to that
         * handling, so the click that advances mPressNum still fires.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            switch(event.getAction())
            {
            case MotionEvent.ACTION_DOWN:
                Log.error("debug", "down");
                mCallClicked = false;
                mLastTouchX  = (int)event.getX();
                mLastTouchY  = (int)event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                Log.error("debug", "move");
                break;
            case MotionEvent.ACTION_UP:
                int x = (int)event.getX();
                int y = (int)event.getY();

                // A release within 50 pixels of the press on both axes counts as a tap. For
                // example, down at (40,30) and up at (70,60) masks the slot, while up at (95,30)
                // does not.
                if(Math.abs(x-mLastTouchX) < 50 &&
                    Math.abs(y-mLastTouchY) < 50)
                {
                    mTextArray[mPressNum].setText("*");
                }
                
                Log.error("debug", "up");
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.error("debug", "cancel");
                break;
            case MotionEvent.ACTION_OUTSIDE:
                Log.error("debug", "outside");
                break;
            default:
                Log.error("debug", "other:"+event.getAction());
            }
            
            return false;
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////    
    public interface PasswordCallback
    {
        /**
         * success() follows a stored setup or an accepted login; failure() follows the quit
         * button.
         */
        void success();
        void failure();
    }
}
