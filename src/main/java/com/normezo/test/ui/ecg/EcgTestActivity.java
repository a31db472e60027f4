/*
 * Hosts the ECG self-test screen by placing the test fragment in the layout's content container
 * and binding a presenter that reads the launching intent.
 */
package com.normezo.test.ui.ecg;

import android.os.Bundle;

import cn.com.belratro.selftest.R;

import com.normezo.test.ui.BaseActivity;

public class EcgTestActivity extends BaseActivity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ecg);
		EcgTestFragment fragment = EcgTestFragment.newInstance();
		addFragment(fragment, R.id.content);

		// the presenter registers itself with the fragment
		new EcgTestPresenter(this,
				getIntent(), fragment);
	}
}
