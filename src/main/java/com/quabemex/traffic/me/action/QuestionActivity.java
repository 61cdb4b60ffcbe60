/*
 * Static help screen whose only behaviour is a back button that finishes the activity with the top
 * slide animation.
 */
package com.quabemex.traffic.me.action;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quabemex.traffic.R;

public class QuestionActivity extends Activity implements View.OnClickListener {

	private Button exit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_question);
		
		exit = (Button) findViewById(R.id.question_backBtn);
		exit.setOnClickListener(this);
	}

	/**
	 * Same close path and animation as the other screens in this package that use the top pair.
	 */
	private void exit(){
		 finish();
		 overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out);
	}
	
	@Override
	public void onClick(View v) {
		 if(v.getId()==R.id.question_backBtn){
			 exit();
		 }
	}

}
