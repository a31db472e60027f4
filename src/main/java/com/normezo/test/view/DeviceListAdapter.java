/*
 * Backs a list of scanned Bluetooth devices, where each row is a plain TextView showing the name,
 * address and signal of one BtDevice. setData swaps the list and asks the view to redraw. When no
 * list is set, the adapter reports ten rows, each showing the empty-device string.
 */
package com.normezo.test.view;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.belratro.selftest.R;

import com.normezo.test.model.BtDevice;

import java.util.ArrayList;

/**
 * 适配器
 */
public class DeviceListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<BtDevice> mDeviceList;

	public DeviceListAdapter(Context context, ArrayList<BtDevice> deviceList) {
		mContext = context;
		this.mDeviceList = deviceList;
	}

	@Override
	public int getCount() {
		// With a null list, 10 placeholder rows are counted, which getView's null branch fills
		// with the empty-device text.
		return mDeviceList == null ? 10 : mDeviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		// Recycled rows can be cast directly because getView only ever creates TextViews.
		TextView txv_name = (TextView) convertView;
		
		if (txv_name == null) {
			txv_name = new TextView(mContext);
			txv_name.setTextSize(20);
		}
		
		// 没有列表时显示空设备占位
		BtDevice btDevice = mDeviceList == null ? null : mDeviceList.get(index);
		if( btDevice != null ){
			BluetoothDevice device = btDevice.device;
			// For example, a signal of -60 renders as name:address, a tab, then " (-60dB)" and a
			// newline.
			String name = device.getName() + ":" + device.getAddress() + "\t ("
					+ btDevice.signal + "dB)\n";
			txv_name.setText(name);
		} else {
			txv_name.setText(R.string.device_empty);
		}

		return txv_name;
	}

	public void setData(ArrayList<BtDevice> deviceList) {
		this.mDeviceList = deviceList;
		this.notifyDataSetChanged();
	}
}
