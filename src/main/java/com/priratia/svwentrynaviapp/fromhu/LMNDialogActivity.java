/*
 * Shows a dialog about a destination and/or a vehicle location, chosen by the integer "showType"
 * extra (1 to 4); confirming or pressing back hands over to LastMileActivity through LMNManager.
 * Each launch or new intent first runs loadData, which copies names and addresses out of the
 * serializable AutoInformation/CarInformation extras with localized fallbacks. It then runs
 * applyShowType, which calls showLayout only when the needed address is non-empty. showLayout sets
 * which views are visible and the button labels. LMNManager's dialog-showing flag is set true in
 * onCreate and false in onDestroy.
 */
package com.priratia.svwentrynaviapp.fromhu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseDialogActivity;
import com.priratia.svwentrynaviapp.lastmile.LastMileActivity;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

public class LMNDialogActivity extends BaseDialogActivity {
	private TextView titleText;
	private TextView autoText;
	private TextView autoAddressText;
	private TextView vehicleText;
	private TextView vehicleAddressText;
	private TextView noticeText;
	private Button cancelButton;
	private Button goButton;

	private Context context;

	private String carName;
	private String carAddress;
	private String autoAddress;
	private String autoName;

	/**
	 * Last value of the "showType" extra, 0 when the extra is absent; it picks the layout and the
	 * LMNManager path taken on confirm or back.
	 */
	private int showType;
	private String tag = "LMNDialogActivityTag";

	/**
	 * Filled by loadData from intent extras. None of these fields is cleared between intents: a
	 * field that the new type does not load, or whose extra is missing, keeps its earlier value.
	 */
	private CarInformation carInformation;
	private AutoInformation autoInformation;
	private boolean isHandled = false;
	/**
	 * Labels cached by showLayout; for types 2 and 4, cancelText holds the acknowledgement text
	 * that is put on goButton.
	 */
	private String cancelText;
	private String goText;

	public static LMNDialogActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_fromhu_layout);
		context = this;
		instance = this;
		// Marks a dialog as up in LMNManager; onDestroy resets the flag, so it follows this
		// activity's lifetime.
		LMNManager.getInstance().setDialogShowing(true);

		titleText = (TextView) findViewById(R.id.tv_fromhu_dialog_title);
		autoText = (TextView) findViewById(R.id.tv_fromhu_dialog_auto);
		autoAddressText = (TextView) findViewById(R.id.tv_fromhu_dialog_autoaddress);
		vehicleText = (TextView) findViewById(R.id.tv_fromhu_dialog_vechile);
		vehicleAddressText = (TextView) findViewById(R.id.tv_fromhu_dialog_vechileaddress);
		noticeText = (TextView) findViewById(R.id.tv_fromhu_dialog_notice);
		cancelButton = (Button) findViewById(R.id.btn_fromhu_dialog_cancle);
		goButton = (Button) findViewById(R.id.btn_fromhu_dialog_go);

		// Two separate listener objects share the same logic; the handler finishes the dialog
		// whichever button is pressed.
		cancelButton.setOnClickListener(new DialogClickListener());
		goButton.setOnClickListener(new DialogClickListener());

		// A missing extra gives 0, which matches no case in loadData or applyShowType, so the
		// views stay as inflated.
		showType = getIntent().getIntExtra("showType", 0);
		Logger.logError(tag, "type:" + showType);

		// Order matters: applyShowType checks the address fields that loadData fills.
		loadData(showType);
		applyShowType(showType);

		this.setFinishOnTouchOutside(false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent is required because loadData reads getIntent(); without it, the new type would
		// be paired with the old extras.
		setIntent(intent);
		showType = intent.getIntExtra("showType", 0);
		Logger.logError(tag, "onNewIntent type:" + showType);

		loadData(showType);
		applyShowType(showType);

	}

	/**
	 * Type 1 needs the destination address, types 2 and 4 the vehicle address, and type 3 both. An
	 * empty location inside the extra still passes, because loadData replaced it with a fallback.
	 * A missing extra on the first launch leaves the address null, so only a log entry is written
	 * and no layout is applied.
	 */
	private void applyShowType(int showType) {
		switch (showType) {
		case 1:
			if (!CommonUtils2.isNullOrEmpty(autoAddress)) {
				showLayout(1);
			} else {
				Logger.logError(tag, "vechileAddress == null");
			}
			break;

		case 2:
			if (!CommonUtils2.isNullOrEmpty(carAddress)) {
				showLayout(2);
			} else {
				Logger.logError(tag, "autoAddress == null");
			}
			break;

		case 3:
			if (!CommonUtils2.isNullOrEmpty(autoAddress)) {
				if (!CommonUtils2.isNullOrEmpty(carAddress)) {
					showLayout(3);
				} else {
					Logger.logError(tag, "vechileAddress == null");
				}
			} else {
				Logger.logError(tag, "autoAddress == null");
			}
			break;

		case 4:
			if (!CommonUtils2.isNullOrEmpty(carAddress)) {
				showLayout(4);
			} else {
				Logger.logError(tag, "vechileAddress == null");
			}

			break;

		default:
			break;
		}

	}

	/**
	 * Each value falls back to a localized string when the extra's value is null or empty: Text2
	 * for names and Text1 for addresses. Type 3 loads both objects, and types 2 and 4 load the
	 * same car fields. Example: a type 2 CarInformation with an empty location name and location
	 * "A" sets carName to the Text2 string and carAddress to "A".
	 */
	private void loadData(int showType) {
		Logger.logDebug(tag, "getData " + showType);
		switch (showType) {
		case 1:
			// The cast throws ClassCastException if the extra holds another Serializable type. A
			// missing extra yields null, which skips the block and keeps earlier field values.
			autoInformation = (AutoInformation) getIntent()
					.getSerializableExtra("autoInformation");
			if (autoInformation != null) {
				autoName = autoInformation.getAutoName();
				if (CommonUtils2.isNullOrEmpty(autoName)) {
					autoName = CommonUtils2.getString2(context,
							R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2);
				}
				autoAddress = autoInformation.getAutoLocation();
				if (CommonUtils2.isNullOrEmpty(autoAddress)) {
					autoAddress = CommonUtils2.getString2(context,
							R.string.LANG_PICK_UP_OR_LONG_PRESS_Text1);
				}
			}
			Logger.logError(tag, "1auto " + autoName + " autoAddress "
					+ autoAddress);
			break;

		case 2:
			carInformation = (CarInformation) getIntent()
					.getSerializableExtra("carInformation");
			if (carInformation != null) {
				carName = carInformation.getCarLocName();
				if (CommonUtils2.isNullOrEmpty(carName)) {
					carName = CommonUtils2.getString2(context,
							R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2);
				}
				carAddress = carInformation.getCarLocation();
				if (CommonUtils2.isNullOrEmpty(carAddress)) {
					carAddress = CommonUtils2.getString2(context,
							R.string.LANG_PICK_UP_OR_LONG_PRESS_Text1);
				}
			}
			Logger.logError(tag, "2vechile " + carName + " vechileAddress "
					+ carAddress);
			break;

		case 3:
			carInformation = (CarInformation) getIntent()
					.getSerializableExtra("carInformation");
			if (carInformation != null) {
				carName = carInformation.getCarLocName();
				if (CommonUtils2.isNullOrEmpty(carName)) {
					carName = CommonUtils2.getString2(context,
							R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2);
				}
				carAddress = carInformation.getCarLocation();
				if (CommonUtils2.isNullOrEmpty(carAddress)) {
					carAddress = CommonUtils2.getString2(context,
							R.string.LANG_PICK_UP_OR_LONG_PRESS_Text1);
				}
			}
			Logger.logError(tag, "3vechile " + carName + " vechileAddress "
					+ carAddress);

			// For type 3 the car object is read before the auto object; each can be present or
			// missing independently.
			autoInformation = (AutoInformation) getIntent()
					.getSerializableExtra("autoInformation");
			if (autoInformation != null) {
				autoName = autoInformation.getAutoName();
				if (CommonUtils2.isNullOrEmpty(autoName)) {
					autoName = CommonUtils2.getString2(context,
							R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2);
				}
				autoAddress = autoInformation.getAutoLocation();
				if (CommonUtils2.isNullOrEmpty(autoAddress)) {
					autoAddress = CommonUtils2.getString2(context,
							R.string.LANG_PICK_UP_OR_LONG_PRESS_Text1);
				}
			}
			Logger.logError(tag, "3auto " + autoName + " autoAddress "
					+ autoAddress);
			break;

		case 4:
			carInformation = (CarInformation) getIntent()
					.getSerializableExtra("carInformation");
			if (carInformation != null) {
				carName = carInformation.getCarLocName();
				if (CommonUtils2.isNullOrEmpty(carName)) {
					carName = CommonUtils2.getString2(context,
							R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2);
				}
				carAddress = carInformation.getCarLocation();
				if (CommonUtils2.isNullOrEmpty(carAddress)) {
					carAddress = CommonUtils2.getString2(context,
							R.string.LANG_PICK_UP_OR_LONG_PRESS_Text1);
				}
			}
			Logger.logError(tag, "4vechile " + carName + " vechileAddress "
					+ carAddress);
			break;

		default:
			break;
		}
	}

	/**
	 * Types 1 and 3 show both buttons with cancel/go labels. Types 2 and 4 hide cancelButton and
	 * label goButton with the acknowledgement text, so the go path is the only button path for
	 * them. Type 4 also hides the title and shows noticeText.
	 */
	private void showLayout(int showType) {
		switch (showType) {
		case 1:
			titleText.setVisibility(View.VISIBLE);
			autoText.setVisibility(View.VISIBLE);
			autoAddressText.setVisibility(View.VISIBLE);
			vehicleText.setVisibility(View.GONE);
			vehicleAddressText.setVisibility(View.GONE);
			noticeText.setVisibility(View.GONE);
			goButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			// updateTexts reads autoName and autoAddress, so loadData must have run before this.
			updateTexts();
			cancelText = CommonUtils2.getString2(context,
					R.string.LANG_DESINATION_NOTICE_POPUP_Cancel);
			goText = CommonUtils2.getString2(context,
					R.string.LANG_DESINATION_NOTICE_POPUP_Go);
			cancelButton.setText(cancelText);
			goButton.setText(goText);

			break;
		case 2:
			titleText.setVisibility(View.VISIBLE);
			autoText.setVisibility(View.GONE);
			autoAddressText.setVisibility(View.GONE);
			goButton.setVisibility(View.VISIBLE);
			vehicleText.setVisibility(View.VISIBLE);
			vehicleAddressText.setVisibility(View.VISIBLE);
			noticeText.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			updateCarTexts();
			cancelText = CommonUtils2.getString2(context,
					R.string.LANG_VEHICLE_LOCATION_NOTICE_POPUP_I_Know);
			// cancelText is reused as the label of the only visible button.
			goButton.setText(cancelText);
			break;
		case 3:
			titleText.setVisibility(View.VISIBLE);
			autoText.setVisibility(View.VISIBLE);
			autoAddressText.setVisibility(View.VISIBLE);
			vehicleText.setVisibility(View.VISIBLE);
			vehicleAddressText.setVisibility(View.VISIBLE);
			noticeText.setVisibility(View.GONE);
			goButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			updateTexts();
			updateCarTexts();
			cancelText = CommonUtils2.getString2(context,
					R.string.LANG_AUTOMATIC_ACTIVATION_NOTICE_POPUP_Cancel);
			goText = CommonUtils2.getString2(context,
					R.string.LANG_AUTOMATIC_ACTIVATION_NOTICE_POPUP_Go);
			cancelButton.setText(cancelText);
			goButton.setText(goText);
			break;
		case 4:
			titleText.setVisibility(View.GONE);
			autoText.setVisibility(View.GONE);
			autoAddressText.setVisibility(View.GONE);
			goButton.setVisibility(View.VISIBLE);
			vehicleText.setVisibility(View.VISIBLE);
			vehicleAddressText.setVisibility(View.VISIBLE);
			noticeText.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.GONE);
			updateCarTexts();
			cancelText = CommonUtils2.getString2(context,
					R.string.LANG_VEHICLE_LOCATION_NOTICE_POPUP_I_Know);
			goButton.setText(cancelText);
			break;

		default:
			// Every caller in this class passes 1 to 4, so this branch is reached only by a new
			// caller with another value.
			finish();
			break;
		}

	}

	/**
	 * The first line shows the destination label followed by the name, or by the address when the
	 * name is null or empty; the second line always shows the address after its label. Because
	 * loadData already replaced an empty name, the address branch runs only when the name field
	 * was never loaded. Concatenating a null field prints "null".
	 */
	private void updateTexts() {
		if (CommonUtils2.isNullOrEmpty(autoName)) {
			autoText.setText(CommonUtils2.getString2(context,
					R.string.LANG_AUTOMATIC_ACTIVATION_NOTICE_POPUP_Destination)
					+ autoAddress);
		} else {
			autoText.setText(CommonUtils2.getString2(context,
					R.string.LANG_AUTOMATIC_ACTIVATION_NOTICE_POPUP_Destination)
					+ autoName);

		}

		autoAddressText.setText(CommonUtils2.getString2(context,
				R.string.LANG_AUTOMATIC_ACTIVATION_NOTICE_POPUP_Address1)
				+ autoAddress);
	}

	/**
	 * Same rule as updateTexts for the vehicle: the name is used if present, otherwise the
	 * address; the second line always shows the address.
	 */
	private void updateCarTexts() {
		if (CommonUtils2.isNullOrEmpty(carName)) {
			vehicleText.setText(CommonUtils2.getString2(context,
					R.string.LANG_AUTOMATIC_ACTIVATION_NOTICE_POPUP_Vehicle_Location)
					+ carAddress);
		} else {
			vehicleText.setText(CommonUtils2.getString2(context,
					R.string.LANG_AUTOMATIC_ACTIVATION_NOTICE_POPUP_Vehicle_Location)
					+ carName);
		}

		vehicleAddressText.setText(CommonUtils2.getString2(context,
				R.string.LANG_AUTOMATIC_ACTIVATION_NOTICE_POPUP_Address2)
				+ carAddress);
	}

	/**
	 * Only goButton triggers the hand-over to LastMileActivity; any other click falls through to
	 * finish().
	 */
	class DialogClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_fromhu_dialog_go:
				Logger.logError(tag, "ClickListener go :" + showType);
				// For types 1 and 3: if LastMileActivity is in the foreground, its listener gets
				// LMNManager's current show type with false; otherwise LastMileActivity is started
				// with that type as its "showType" extra. The type passed comes from LMNManager,
				// not from this dialog's showType.
				if (showType == 3 || showType == 1) {
					Logger.logError(tag, "getLastmileListener 刷新1 " + showType
							+ " " + LastMileActivity.isForeground());
					if (LastMileActivity.isForeground()) {
						LMNManager.getInstance().getLastmileListener()
								.onShowTypeChanged(LMNManager.getInstance().getShowType(),
										false);
					} else {
						Logger.logError(tag, "跳转到LastMile1 " + showType);
						Intent intent = new Intent();
						intent.putExtra("showType", LMNManager.getInstance()
								.getShowType());
						intent.setClass(context, LastMileActivity.class);
						context.startActivity(intent);
					}
				} else if (showType == 4 || showType == 2) {
					Logger.logError(tag, "getLastmileListener 刷新2 " + showType + " "
							+ LastMileActivity.isForeground());
					if (LMNManager.getInstance().getLastmileListener() != null) {
						Logger.logError(tag, "getLastmileListener 刷新2 over"
								+ showType + " "
								+ LastMileActivity.isForeground());
						LMNManager.getInstance().getLastmileListener()
								.onShowTypeChanged(LMNManager.getInstance().getShowType(),
										true);
					}
				}
				break;
			default:
				break;
			}
			finish();
		}

	}

	/**
	 * The first back press (repeat count 0) mirrors the go handling but never starts
	 * LastMileActivity. Types 1 and 3 notify only when LastMileActivity is in the foreground, and
	 * types 2 and 4 notify when a listener exists. The dialog then finishes and the event is
	 * consumed by returning true. Other keys and repeated back events go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Logger.logError(
					tag,
					"onKeyDown getLastmileListener 刷新1 " + showType + " "
							+ LastMileActivity.isForeground());
			if (showType == 3 || showType == 1) {
				if (LastMileActivity.isForeground()) {
					LMNManager.getInstance().getLastmileListener()
							.onShowTypeChanged(LMNManager.getInstance().getShowType(), false);
				}
			} else if (showType == 4 || showType == 2) {
				Logger.logError(
						tag,
						"onKeyDown getLastmileListener 刷新2 " + showType + " "
								+ LastMileActivity.isForeground());
				if (LMNManager.getInstance().getLastmileListener() != null) {
					Logger.logError(
							tag,
							"getLastmileListener 刷新2 over" + showType + " "
									+ LastMileActivity.isForeground());
					LMNManager.getInstance().getLastmileListener()
							.onShowTypeChanged(LMNManager.getInstance().getShowType(), true);
				}
			}
			finish();
			Logger.logError(tag,"onKeyDown finish");
		} else {
			Logger.logError(tag,"onKeyDown finish " + super.onKeyDown(keyCode, event));
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared after super.onDestroy, so LMNManager no longer counts a dialog as shown once
		// this activity is torn down.
		LMNManager.getInstance().setDialogShowing(false);
	}

}
