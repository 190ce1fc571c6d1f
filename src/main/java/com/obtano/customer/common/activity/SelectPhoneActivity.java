/*
 * Base screen for entering a passenger name and mobile number, either typed in or taken from the
 * device contacts. A subclass calls setupSelectPhone after setting a layout that has the passenger
 * name and mobile fields and buttons. The contact button launches the contacts picker, and
 * onActivityResult fills both fields from the chosen contact and collects all of its numbers into
 * phoneNoList. The mobile button opens a chooser over that list and is shown only when a contact
 * has more than one number. validatePassenger checks both fields before the subclass uses
 * passengerName and passengerMobile.
 */
package com.obtano.customer.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.util.CommonUtil;
import com.obtano.customer.common.util.TextValidator;
import com.obtano.customer.common.util.ValidateResult;
import com.obtano.customer.common.view.ClearanceEditText;

import java.util.ArrayList;
import java.util.List;

public class SelectPhoneActivity extends NavigationActivity {
    /**
     * Request code for the contacts picker, distinct from NavigationActivity's codes 110 to 112.
     */
    private static final int PICK_CONTACT = 1000;

	protected ClearanceEditText passengerNameEditText;
    protected ClearanceEditText passengerMobileEditText;
    protected Button contactButton;
    protected Button mobileButton;

    protected String passengerName;
    protected String passengerMobile;
	/**
	 * Formatted numbers of the most recently picked contact; starts empty and is replaced, not
	 * appended to, on every pick.
	 */
	protected List<String> phoneNoList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Keeps the number chooser hidden when there is nothing to choose between, for example
        // when no contact has been picked yet or the contact has a single number.
        if(mobileButton != null
                && phoneNoList != null
                && phoneNoList.size() <= 1){
            mobileButton.setVisibility(View.GONE);
        }
        super.onResume();
    }

    /**
     * Must run after the subclass sets its content view, since each findViewById result is used
     * without a null check.
     */
    protected void setupSelectPhone(){
        passengerNameEditText = (ClearanceEditText) findViewById(R.id.passenger_name_text);
        passengerNameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        passengerNameEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passengerNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard hides the keyboard and consumes the action; other actions
                // fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    clearSoftKey(passengerNameEditText);
                    return true;
                }
                return false;
            }
        });
        passengerMobileEditText = (ClearanceEditText) findViewById(R.id.passenger_mobile_text);
        passengerMobileEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        passengerMobileEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passengerMobileEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    clearSoftKey(passengerMobileEditText);
                    return true;
                }
                return false;
            }
        });

        contactButton = (Button)findViewById(R.id.passenger_name_button);
        contactButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                contact();
            }
        });
        mobileButton = (Button)findViewById(R.id.passenger_mobile_button);
        mobileButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobile();
            }
        });
        // Hidden until a picked contact turns out to have several numbers.
        mobileButton.setVisibility(View.GONE);
    }

    protected void contact() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, PICK_CONTACT);
    }

    protected void mobile() {
        // Item 0 is preselected; choosing an item copies that number into passengerMobile and the
        // mobile field.
        new AlertDialog.Builder(this).setIcon(R.drawable.ic_menu_more).setTitle(R.string.main_select_mobile).setSingleChoiceItems(phoneNoList.toArray(new String[0]),
                0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        passengerMobile = phoneNoList.get(which);
                        passengerMobileEditText.setText(passengerMobile);
                        dialog.dismiss();
                    }

                }).setCancelable(true).show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called first so NavigationActivity can handle a go-home result.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PICK_CONTACT:
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor cursor = managedQuery(contactData, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        // has_phone_number is checked for "1" or "0"; any other value leaves the
                        // fields untouched but still empties phoneNoList.
                        String hasPhone = cursor.getString(cursor.getColumnIndex("has_phone_number"));
                        phoneNoList = new ArrayList<String>();
                        if (hasPhone.equalsIgnoreCase("1")) {
                            String id = contactData.getLastPathSegment();
                            // The picked contact's id is the last segment of its URI and selects
                            // every phone row belonging to that contact.
                            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                            while (phones.moveToNext()) {
                                // Numbers that CommonUtil.formatPhone turns into empty strings are
                                // dropped, so a contact whose numbers all format to empty is
                                // treated as having no phone.
                                String phoneNumber = CommonUtil.formatPhone(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                                if (!TextUtils.isEmpty(phoneNumber)) {
                                    phoneNoList.add(phoneNumber);
                                }
                            }
                            phones.close();
                            if(phoneNoList.size() < 1){
                                handleNoPhone();
                                return;
                            }
                            // The name comes from the contact cursor and the first number fills
                            // the mobile field, with each cursor placed at the end of its text.
                            // For example, a contact with three usable numbers fills in the first
                            // and reveals the mobile button so the user can pick among all three.
                            passengerName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            passengerNameEditText.setText(passengerName);
                            passengerNameEditText.setSelection(passengerName.length());
                            passengerMobile = phoneNoList.get(0);
                            passengerMobileEditText.setText(passengerMobile);
                            passengerMobileEditText.setSelection(passengerMobile.length());
                            // several numbers: let the user pick another one
                            if (phoneNoList.size() != 1) {
                                mobileButton.setVisibility(View.VISIBLE);
                            }
                            break;

                        } else if(hasPhone.equalsIgnoreCase("0")) {
                            handleNoPhone();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Resets the list and both fields to empty and tells the user the contact has no phone number.
     */
    private void handleNoPhone(){
        phoneNoList = new ArrayList<String>();
        passengerName = "";
        passengerNameEditText.setText(passengerName);
        passengerNameEditText.setSelection(passengerName.length());
        passengerMobile = "";
        passengerMobileEditText.setText(passengerMobile);
        passengerMobileEditText.setSelection(passengerMobile.length());
        shortToast(R.string.main_contact_no_phone);
    }

    /**
     * Copies the current field text into passengerName and passengerMobile and checks the name
     * before the mobile. The first failure shows its reason as a toast, focuses that field and
     * returns false, so a bad mobile number is reported only once the name passes.
     */
    protected boolean validatePassenger(){
        passengerName = passengerNameEditText.getText().toString();
        ValidateResult validateResult = TextValidator.checkRealName(passengerName);
        if(!validateResult.validity){
            shortToast(validateResult.reason);
            passengerNameEditText.requestFocus();
            return false;
        }

        passengerMobile = passengerMobileEditText.getText().toString();
        validateResult = TextValidator.checkMobileNo(passengerMobile);
        if(!validateResult.validity){
            shortToast(validateResult.reason);
            passengerMobileEditText.requestFocus();
            return false;
        }

        return true;
    }

}
