/*
 * Lets the user rename one favourite. The launching intent supplies the current name and the
 * favourite's id, and the edit field is pre-filled and focused, with the soft keyboard opened
 * shortly after creation. A text watcher keeps newName and the OK button's enabled state in step
 * with the field. OK writes newName to FavoritesTable and closes the screen, while back closes it
 * without writing.
 */
package com.priratia.svwentrynaviapp.poisendtocar.favourite;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

import java.util.Timer;
import java.util.TimerTask;

public class ChangeNameActivity  extends BaseActivity implements View.OnClickListener{

    private String logTag = "ChangeNameActivity";
    private EditText nameEditText;
    private TextView titleView ;
    private TextView nextButton ;
    private ImageView backButton ;
    /**
     * Name that OK will save. It starts as the intent's name and is then replaced only by
     * non-empty trimmed text from the field.
     */
    private String newName;
    private RelativeLayout titleBar;
    /**
     * Key of the favourite to rename. FavouriteActivity puts the favourite's date value under
     * "id", and 0 is read when the extra is absent.
     */
    private long favouriteId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_name);

        newName = getIntent().getStringExtra("ModificationName");   //获取到当前的地址名字
        favouriteId = getIntent().getLongExtra("id",0);

        initViews();
        bindListeners();

        // The keyboard request runs 100 ms later on the Timer's own thread. By then initViews has
        // already requested focus for the field, so the keyboard opens for nameEditText.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) nameEditText.getContext().getSystemService(INPUT_METHOD_SERVICE);
                if(inputManager != null){
                    inputManager.showSoftInput(nameEditText, 0);
                }
            }

        }, 100);


    }

    private void initViews(){
        nameEditText = (EditText) findViewById(R.id.edt_changmane);
        titleView = (TextView) findViewById(R.id.tv_button_title);
        nextButton = (TextView) findViewById(R.id.btn_button_title_next);
        backButton = (ImageView) findViewById(R.id.btn_button_title_back);
        titleBar = (RelativeLayout) findViewById(R.id.button_title);
        setStatusBarMargin(titleBar, this);
        // This is set before bindListeners adds the watcher, so the initial text does not pass
        // through afterTextChanged and newName keeps the intent value as given, untrimmed.
        nameEditText.setText(newName);
        titleView.setText(CommonUtils2.getString2(ChangeNameActivity.this, R.string.LANG_MODIFY_NAME_Headline));
        nextButton.setText(CommonUtils2.getString2(ChangeNameActivity.this, R.string.LANG_MODIFY_NAME_OK));

        nameEditText.setFocusable(true); //设置输入框可聚集
        nameEditText.setFocusableInTouchMode(true);//设置触摸聚焦
        nameEditText.requestFocus();//请求焦点
    }

    private void bindListeners(){
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        nameEditText.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {

                Logger.logError(logTag, "afterTextChanged:"+ editable.toString().trim());
                // Only whitespace counts as empty. Typing "  Home " enables OK and stores "Home",
                // while clearing the field disables OK and leaves newName at its last non-empty
                // value.
                if(CommonUtils2.isNullOrEmpty(editable.toString().trim())){
                    nextButton.setEnabled(false);
                }else{
                    nextButton.setEnabled(true);
                    newName = editable.toString().trim();
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_button_title_back:
                finish();
                break;
            case R.id.btn_button_title_next:
                if(newName.length() > 0){
                    // The id goes in as text alongside the new name and the column names
                    // modifyName and date, matching the date value the list screen passed as the
                    // favourite's key.
                    NaviDatabaseHelper.getInstance(this).updateColumn("FavoritesTable", favouriteId + "", newName,"modifyName", "date");
                    this.finish();
                }
                break;
            default:
                break;
        }
    }


}
