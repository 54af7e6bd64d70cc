/*
 * Screen for reading and writing registers through SarJNI native calls. On creation it asks the
 * native layer for the list of register addresses. If that fails or comes back empty, only the
 * no-register message is shown; otherwise the chooser layout appears. The choose button toggles a
 * hidden list of those addresses, and picking an entry stores it in mCurrentRegister and labels
 * the button. The read and write buttons then act on that stored register, and native Errors are
 * caught and shown as text instead of ending the screen.
 */
package com.qualelor.sarcontroller;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class RegisterOperationActivity extends Activity implements
		View.OnClickListener {
	private final String TAG = getClass().getSimpleName();
	private Button mReadRegisterButton;
	private Button mRegisterChooseButton;
	private Button mWriteRegisterButton;
	private EditText mWriteRegisterEt;
	private TextView mWriteResultTextView;
	/**
	 * Addresses returned by SarJNI.SarDumpReg; the list adapter reads this array directly, so it
	 * must be non-null and non-empty once the list is built.
	 */
	private int[] mRegisterArrays;
	private TextView mReadResultTextView;
	private LinearLayout registerOperationLayout;
	private ListView mRegisterListView = null;
	private TextView mNoRegisterTextView;

	/**
	 * Register used by both read and write; it stays 0 until a list item is picked, so those
	 * buttons act on register 0 before any choice is made.
	 */
	private int mCurrentRegister;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_operation);
		initData();
		initView();
	}

	private void initView() {
		// mNoRegisterTextView must be found before getRegisterArrays runs, because that method's
		// error path writes its message into this view.
		mNoRegisterTextView = findViewById(R.id.no_register);
		registerOperationLayout = findViewById(R.id.register_choose);
		mRegisterArrays = getRegisterArrays();
		// A null result (native Error) or a zero-length dump hides all controls, so no button
		// listeners are set and onClick is never reached.
		if (null != mRegisterArrays && mRegisterArrays.length != 0) {
			mNoRegisterTextView.setVisibility(View.GONE);
			registerOperationLayout.setVisibility(View.VISIBLE);
			mRegisterChooseButton = findViewById(R.id.choose_register_button);
			initRegisterListView();
			mRegisterChooseButton.setOnClickListener(this);
			mReadRegisterButton = findViewById(R.id.read_register);
			mReadRegisterButton.setOnClickListener(this);
			mReadResultTextView = findViewById(R.id.read_register_result);
			mWriteRegisterButton = findViewById(R.id.write_register);
			mWriteRegisterButton.setOnClickListener(this);
			mWriteRegisterEt = findViewById(R.id.write_register_address_et);
			mWriteResultTextView = findViewById(R.id.write_register_result);
		} else {

			mNoRegisterTextView.setVisibility(View.VISIBLE);
			registerOperationLayout.setVisibility(View.GONE);
		}

	}

	public int[] getRegisterArrays() {
		int[] registerArrays = null;
		try {
			// Any Error from the native side, such as the library failing to load, is caught and
			// reported, and registerArrays stays null.
			registerArrays = SarJNI.SarDumpReg();
		} catch(Error e) {
			String errorInfo = "获取寄存器异常error:" + e;
			Toast.makeText(this, errorInfo, Toast.LENGTH_SHORT).show();
			Log.i(TAG, "errorInfo = "+errorInfo);
			mNoRegisterTextView.setText(errorInfo);
		}
		
		return registerArrays;
	}

	private void initRegisterListView() {
		mRegisterListView = findViewById(R.id.register_listview);

		BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				// One row per address, with count and items taken straight from mRegisterArrays.
				return mRegisterArrays.length;
			}

			@Override
			public Object getItem(int position) {
				return mRegisterArrays[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row when ListView passes one, inflating register_list_item
				// only for new rows.
				if (convertView == null) {
					convertView = LayoutInflater.from(
							RegisterOperationActivity.this).inflate(
							R.layout.register_list_item, null);
				}
				// Always true after the inflate above.
				if (convertView != null) {
					TextView textView = convertView.findViewById(R.id.regist_list_item_tv);
					int registerAddress = mRegisterArrays[position];
					// Shows the address in decimal, for example 64 rather than 0x40.
					textView.setText(String.valueOf(registerAddress));
				}
				return convertView;
			}
		};
		mRegisterListView.setAdapter(adapter);
		mRegisterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping row 2 of [16, 32, 48] sets mCurrentRegister to 48, shows 48 on the
				// choose button, then hides the list again.
				mCurrentRegister = mRegisterArrays[position];
				mRegisterChooseButton.setText(String.valueOf(mCurrentRegister));
				mRegisterListView.setVisibility(View.INVISIBLE);
			}
		});

		// The list starts hidden; only the choose button reveals it.
		mRegisterListView.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initData() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choose_register_button:
			if (mRegisterListView != null) {
				// isShown also checks the parent views, so the toggle follows the list's real
				// on-screen state.
				if (mRegisterListView.isShown()) {
					mRegisterListView.setVisibility(View.INVISIBLE);
				} else {
					mRegisterListView.setVisibility(View.VISIBLE);
				}
			}
			break;
		case R.id.read_register:
			try {
				int data = SarJNI.SarReadReg(mCurrentRegister);
				// A negative result from the native read counts as failure; zero or more is shown
				// as the register's value.
				if (data < 0) {
					mReadResultTextView.setText("寄存器" + mCurrentRegister
							+ "读取失败");
				} else {
					mReadResultTextView.setText("寄存器" + mCurrentRegister
							+ "地址为:" + data);
				}
			} catch (Error e) {
				String errorInfo = "读寄存器异常error:" + e;
				mReadResultTextView.setText(errorInfo);
			}
			break;
		case R.id.write_register:
			try {
				String inputData = mWriteRegisterEt.getText().toString();
				// Blank input is rejected before parsing, and surrounding spaces are trimmed, so "
				// 12 " writes 12.
				if (null != inputData && inputData.trim().length() != 0) {
					// Non-numeric or out-of-range input throws NumberFormatException, shown like an
					// Error by the catch below.
					int writeData = Integer.parseInt(inputData.trim());
					int flag = SarJNI.SarWriteReg(mCurrentRegister, writeData);
					// As with reading, a negative native result means the write failed.
					if (flag < 0) {
						mWriteResultTextView.setText("寄存器" + mCurrentRegister
								+ "写入失败");
					} else {
						mWriteResultTextView.setText("寄存器" + mCurrentRegister
								+ "写入成功");
					}
				} else {
					mWriteResultTextView.setText("请输入寄存器地址");
				}
			} catch(Error | NumberFormatException e) {
				String errorInfo = "写寄存器异常error:" + e;
				mWriteResultTextView.setText(errorInfo);
			}
			break;
		}
	}
}
