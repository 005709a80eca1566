/*
 * Shows the pairing-failure screen, whose OK button just finishes the activity and returns to the
 * previous screen.
 */
package com.example.tyler.HomeLink.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import hk.com.hundredpercent.HomeLink.R;

public class PairFailActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pair_fail);

		Button OKButton = (Button) findViewById(R.id.pair_fail_OK);
		// Without this button in the layout the screen still shows, just with no action wired.
		if (OKButton != null) {
			OKButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
}
