/*
 * This activity lets the user keep a total amount, a used amount and a day value, all stored in
 * MySharedPreferences, and parses the first two out of SMS replies. onCreate starts SmsService1,
 * fills the fields from preferences and builds the popup once. The popup's two wheels choose a
 * region and a type; their confirm button stores the combined label as the operator and the
 * trimmed type. The send branch of onClick uses that stored type to pick the short code and
 * message. doReadSMS reads the newest read inbox message from a given address and writes the
 * parsed figures both to the fields and to preferences.
 */
package com.quabemex.traffic.traffic.action;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.quabemex.traffic.R;
import com.quabemex.traffic.traffic.adapter.ArrayWheelAdapter;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.WheelView;
import com.quabemex.traffic.util.providers.MyDBHelper;
import com.quabemex.traffic.util.service.SmsService1;
import com.umeng.socialize.utils.Log;

/**
 * One onClick serves the four buttons wired in onCreate and branches on view id. The popup's views
 * use anonymous listeners instead.
 */
public class TraffiCrectificationActivity extends Activity implements OnClickListener{
	/**
	 * Public static handle to the most recently created instance, assigned in onCreate.
	 */
	public static TraffiCrectificationActivity reference;
	
    private Button backButton;
    private Button operators;
    private Button saveBtn;
    private EditText total;
    private EditText use;
    private EditText day;
    MySharedPreferences share;
    private View mView;
    private PopupWindow mPopupWindow;
    private Button button;
    /**
     * Region label plus type label, both with their padding spaces; it is saved as the operator
     * and shown on the operators button.
     */
    String operator;
    MyDBHelper db;
    private Button sendMessage;
	SmsManager smsManager = SmsManager.getDefault();
    /**
     * Trimmed type name saved as the type. The send branch of onClick compares it with the bare
     * names, so the trim matters.
     */
    String mType;

		/**
		 * The order must match getTypeName, which maps wheel index 0 to 2 onto these entries.
		 */
		String[] types = new String[]{" 联通 "," 移动 "," 电信 "};
	    /**
	     * There are 34 entries, indices 0 to 33, each matched by one branch of getCityName.
	     */
	    String[] cities = new String[]{" 北京 "," 广东 "," 上海 "," 天津 "," 重庆 "," 辽宁 "," 江苏 "," 湖北 ", " 四川 "," 陕西 "," 河北 "," 山西 "," 河 南 "," 吉林 "," 黑龙江 "," 内蒙古 "," 山东 "," 安徽 "," 浙江 "," 福建 "," 云南 "," 江西 "," 湖南 "," 广西 "," 贵州 "," 西藏 "," 海南 "," 新疆 "," 甘肃 "," 宁夏 "," 青海 "," 台湾 "," 香港 "," 澳门 "};
	    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		reference = this;
		// The service is requested on every creation; Android keeps a single running instance of a
		// started service.
		Intent serviceintent = new Intent(this, SmsService1.class);  
		startService(serviceintent); 
		db = new MyDBHelper(getContentResolver());
		share = new MySharedPreferences(this);
		setContentView(R.layout.traffic_rectification);
		sendMessage = (Button) findViewById(R.id.sendMessage);
		sendMessage.setOnClickListener(this);
		backButton = (Button) findViewById(R.id.crectification_backBtn);
		backButton.setOnClickListener(this);
		operators = (Button) findViewById(R.id.operators);
		operators.setOnClickListener(this);
		saveBtn = (Button)findViewById(R.id.traffic_saveBtn);
		saveBtn.setOnClickListener(this);
		// An empty stored operator shows the placeholder text, which the send branch of onClick
		// checks before sending.
		if(share.getOperator().equals("")){
			operators.setText("请选择");
		}else{
			operators.setText(share.getOperator());
		}
		
		total = (EditText)findViewById(R.id.traffic_totalEdit);
		total.addTextChangedListener(new setPricePoint(total));
		use = (EditText)findViewById(R.id.traffic_useEdit);
		use.addTextChangedListener(new setPricePoint(use));
		day = (EditText)findViewById(R.id.traffic_dayEdit);
		// The fields are prefilled only when a mobile number is stored, using "0", "0" and "1" for
		// blank values; otherwise the layout's own text stays.
		if(!share.getMobile().equals("")){
			if(share.getTotalFlow().toString().trim().equals("")){
				total.setText( "0");
			}else{
				total.setText(share.getTotalFlow() + "");
			}
			if(share.getUseFlow().toString().trim().equals("")){
				use.setText("0");
			}else{
				use.setText(share.getUseFlow() + "");
			}	
			
			if(share.getDay().toString().trim().equals("")){
				day.setText( "1");
			}else{
				day.setText(share.getDay());
			}	
		}
		
		// The popup is built here, so mPopupWindow is non-null before the operators button can be
		// clicked.
		initPopupWindow();
	}

	@Override
	public void onClick(View arg0) {
		// The short code and body come from the stored type, not from the button label. If the
		// type matches none of the three names, nothing is sent. Either way the fields are reset
		// to the stored figures right away, and doReadSMS updates them later from the reply.
		if(arg0.getId() == R.id.sendMessage){
        if(operators.getText().equals("请选择")){
        	Toast.makeText(this, "请选择运营商", 1).show();
        }else if(share.getType().trim().equals("移动")){
        	smsManager.sendTextMessage("10086", null, "cxll", null, null);
        }else if(share.getType().trim().equals("联通")){
        	smsManager.sendTextMessage("10010", null, "cxll", null, null);
        	Log.e("KKKKKKKKKKKKKKK", share.getType().trim());
        }else if(share.getType().trim().equals("电信")){
        	smsManager.sendTextMessage("10001", null, "1080", null, null);
        	Log.e("KKKKKKKKKKKKKKK", share.getType().trim());
        }	
        total.setText(share.getTotalFlow());
        use.setText(share.getUseFlow());
		}
		if(arg0.getId()==R.id.crectification_backBtn){
			exit();
		}
		// This toggles the popup: a second click while it shows dismisses it.
		if(arg0.getId()==R.id.operators ){
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			} else {
				mPopupWindow.showAtLocation((View) findViewById(R.id.operators),
	                        Gravity.BOTTOM, 0, 0);
			}
		}
		// Save normalises the input first. Blank total or use becomes "0", and day must parse to
		// 1..15 or it is reset to "1". For example "20" becomes "1", "abc" fails to parse, counts
		// as 0 and becomes "1", and "7" stays "7".
		if(arg0.getId()==R.id.traffic_saveBtn ){
			if(total.getText().toString().trim().equals("")){
				total.setText( "0");
			}if(use.getText().toString().trim().equals("")){
				use.setText( "0");
			}
			String dayStr = day.getText().toString().trim();
			int days;
			try {
				days = Integer.valueOf(dayStr);
			} catch (NumberFormatException e) {
				days = 0;
			}
			if(days<=0 || days>15){
				day.setText("1");
			}
			// Day is read back from the field after the possible reset, so preferences get the
			// normalised value.
			share.setDay(day.getText().toString().trim());
			share.setTotalFlow(total.getText().toString().trim());
			share.setUseFlow(use.getText().toString().trim());
			Log.e("保存信息", use.getText().toString().trim());
			Log.e("保存信息11", share.getUseFlow());
			exit();
		}
	}
   
	private void exit(){
		finish();
	    overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out);
	}
	
	/*重写OnResume方法*/
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	/**
	 * The popup view is inflated once and reused. A tap on its background dismisses it, and the
	 * confirm button saves the wheel choice.
	 */
	public void initPopupWindow() {
		mView = getLayoutInflater().inflate(R.layout.traffic_operator_popwindow,
				null);
		mPopupWindow = new PopupWindow(mView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(false);
		mView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPopupWindow != null && mPopupWindow.isShowing()) {
					mPopupWindow.dismiss();
				}
			}
		});
		// The wheel with id country shows cities, and the one with id city shows types.
		final WheelView city = (WheelView) mView
				.findViewById(R.id.country);
		city.setVisibleItems(5);
		city.setAdapter(new ArrayWheelAdapter<String>(cities));
		final WheelView type = (WheelView) mView
				.findViewById(R.id.city);

		type.setVisibleItems(5);
		type.setAdapter(new ArrayWheelAdapter<String>(types));
		button = (Button) mView.findViewById(R.id.operator_button);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Wheel indices are turned into strings so the lookup methods can be reused. For
				// example, items 2 and 1 give cities[2] + types[1], padding spaces included.
				operator = getCityName(city.getCurrentItem() + "")
						+ getTypeName(type.getCurrentItem() + "");
				mType = getTypeName(type.getCurrentItem() + "").trim();
				// Nothing is saved unless the popup is showing at the moment of the click.
				if (mPopupWindow.isShowing()) {
					share.setOperator(operator);
					share.setType(mType);
					mPopupWindow.dismiss();
					operators.setText(operator);
				}
			}
		});
	}
	
	 /**
	  * Queries inbox messages from the given address that are already marked read, newest first,
	  * and uses only the first row.
	  */
	 public void doReadSMS( String sms ) {
	        Cursor cursor = null;
	        cursor = managedQuery(Uri.parse("content://sms/inbox"),
	                        new String[] { "_id", "address", "body", "read" },
	                         "address=? and read=?", new String[] { sms, "1" },
	                        "date desc");
	        if (cursor != null) {
	                cursor.moveToFirst();
	                if(cursor.moveToFirst()){
	                	String smsbody = cursor.getString(cursor.getColumnIndex("body"));
	                	// Each run of characters other than ASCII letters, digits and dots becomes
	                	// one "A". For example "used 12.5MB left 30MB" becomes
	                	// "usedA12.5MBAleftA30MB", so getStr(ss) gives "12.5".
	                	String ss = smsbody.replaceAll("[^a-zA-Z0-9.]+", "A");
	                	 getStr(ss);
	                	 // Skips the first "M" and the character after it (the "B" of "MB" in the
	                	 // example), giving "AleftA30MB", so getStr(str1) gives "30".
	                	 String str1 = ss.substring(ss.indexOf("M")+2);
	                	 getStr(str1);
	                	 use.setText(getStr(str1));
	                	  // Without either total word in the body, the first figure is taken as
	                	  // used and total is the sum: 12.5 + 30 gives "42.5". Otherwise the first
	                	  // figure is the total and the second is the used amount.
	                	  if(!smsbody.contains("总计")&&!smsbody.contains("总共")){
	                		  use.setText(getStr(ss));
		                	  total.setText(Double.valueOf(getStr(str1)) + Double.valueOf(getStr(ss))+"");
		                	  share.setTotalFlow( total.getText().toString());
		                	  share.setUseFlow(getStr(ss));
	                	  }else{
	                		  total.setText(getStr(ss));
		                	  use.setText(getStr(str1));
	                		  share.setTotalFlow(getStr(ss));
		                	  share.setUseFlow(getStr(str1));
	                	  }
	                	
	                }
	        }
	        
	}

	 // Returns the number between the last "A" separator and the first "M" of the string.
	 private String getStr( String str){
		   String dd = "";
		  // Cuts from the first "A" through the first "M" and reverses that slice, so the last "A"
		  // before the "M" becomes the first one after it. It then takes the text between them and
		  // reverses it back. With no "A", or with an "M" before the first "A", substring throws
		  // StringIndexOutOfBoundsException.
		  String code = str.substring(str.indexOf("A"),str.indexOf("M")+1);
		     String resultString = "";
		     char[] charArray = code.toCharArray();
		     for(int i = charArray.length-1 ; i >= 0 ; i --){
		     resultString +=charArray[i]; }
		     System.out.println(resultString);
		     String code1 = resultString.substring(resultString.indexOf("M")+1,resultString.indexOf("A"));
		     char[] result = code1.toCharArray();
		     for(int i = result.length-1 ; i >= 0 ; i --){
			     dd +=result[i]; }
		  return dd;
	 }
	 
/**
 * Same inbox query as doReadSMS, with the address fixed to "10086". It slices the text between the
 * first "量" and the first "M" of the newest body.
 */
public void doReadSMS1() {
    Cursor cursor = null;
    cursor = managedQuery(Uri.parse("content://sms/inbox"),
                    new String[] { "_id", "address", "body", "read" },
                     "address=? and read=?", new String[] { "10086", "1" },
                    "date desc");
    if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.moveToFirst()){
            	
            	String smsbody = cursor.getString(cursor.getColumnIndex("body"));
            	//用量
            	smsbody=smsbody.substring(smsbody.indexOf("量")+1,smsbody.indexOf("M"));
            }
    }
}
	
	/**
	 * Returns the padded name for "0", "1" or "2", ignoring surrounding spaces. Null or any other
	 * value gives "".
	 */
	public String getTypeName(String typeNumber){
		String typeName="";
		if(typeNumber != null){
			if("0".equals(typeNumber.trim())){
				typeName = types[0];
			}else if("1".equals(typeNumber.trim())){
				typeName = types[1];
			}else if("2".equals(typeNumber.trim())){
				typeName = types[2];
			}
		}
		return typeName;
	}

	/**
	 * For "0" to "33" this gives the same result as cities[index], with surrounding spaces
	 * ignored. Null or any other value gives "".
	 */
	public String getCityName(String typeNumber){
		String typeName="";
		if(typeNumber != null){
			if("0".equals(typeNumber.trim())){
				typeName = cities[0];
			}else if("1".equals(typeNumber.trim())){
				typeName = cities[1];
			}else if("2".equals(typeNumber.trim())){
				typeName = cities[2];
			}else if("3".equals(typeNumber.trim())){
				typeName = cities[3];
			}else if("4".equals(typeNumber.trim())){
				typeName = cities[4];
			}else if("5".equals(typeNumber.trim())){
				typeName = cities[5];
			}else if("6".equals(typeNumber.trim())){
				typeName = cities[6];
			}else if("7".equals(typeNumber.trim())){
				typeName = cities[7];
			}else if("8".equals(typeNumber.trim())){
				typeName = cities[8];
			}else if("9".equals(typeNumber.trim())){
				typeName = cities[9];
			}else if("10".equals(typeNumber.trim())){
				typeName = cities[10];
			}else if("11".equals(typeNumber.trim())){
				typeName = cities[11];
			}else if("12".equals(typeNumber.trim())){
				typeName = cities[12];
			}else if("13".equals(typeNumber.trim())){
				typeName = cities[13];
			}else if("14".equals(typeNumber.trim())){
				typeName = cities[14];
			}else if("15".equals(typeNumber.trim())){
				typeName = cities[15];
			}else if("16".equals(typeNumber.trim())){
				typeName = cities[16];
			}else if("17".equals(typeNumber.trim())){
				typeName = cities[17];
			}else if("18".equals(typeNumber.trim())){
				typeName = cities[18];
			}else if("19".equals(typeNumber.trim())){
				typeName = cities[19];
			}else if("20".equals(typeNumber.trim())){
				typeName = cities[20];
			}else if("21".equals(typeNumber.trim())){
				typeName = cities[21];
			}else if("22".equals(typeNumber.trim())){
				typeName = cities[22];
			}else if("23".equals(typeNumber.trim())){
				typeName = cities[23];
			}else if("24".equals(typeNumber.trim())){
				typeName = cities[24];
			}else if("25".equals(typeNumber.trim())){
				typeName = cities[25];
			}else if("26".equals(typeNumber.trim())){
				typeName = cities[26];
			}else if("27".equals(typeNumber.trim())){
				typeName = cities[27];
			}else if("28".equals(typeNumber.trim())){
				typeName = cities[28];
			}else if("29".equals(typeNumber.trim())){
				typeName = cities[29];
			}else if("30".equals(typeNumber.trim())){
				typeName = cities[30];
			}else if("31".equals(typeNumber.trim())){
				typeName = cities[31];
			}else if("32".equals(typeNumber.trim())){
				typeName = cities[32];
			}else if("33".equals(typeNumber.trim())){
				typeName = cities[33];
			}
		}
		return typeName;
	}
	// 设置第二位小数
  class setPricePoint implements  TextWatcher{
	  boolean isChanged = false;
      public setPricePoint(EditText mTextView){
    	  this.mTextView = mTextView;
      }
      private EditText mTextView;
      @Override
      public void afterTextChanged(Editable edt) {
    	  
    	  String temp = edt.toString();
          int posDot = temp.indexOf(".");
          if (posDot <= 0)
              return;
           if (temp.length() - posDot - 1 > 2)
           {
               edt.delete(posDot + 3, posDot + 4);
           }
      }
      @Override
      public void beforeTextChanged(CharSequence s, int start,
                      int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
                      int count) {
      }
  }
}
