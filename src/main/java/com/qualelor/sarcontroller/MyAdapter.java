/*
 * Feeds a list view with one row per Command, each inflated from command_list_item and showing the
 * command's name; a null list counts as empty.
 */
package com.qualelor.sarcontroller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MyAdapter extends BaseAdapter {
	
	List<Command> list = new ArrayList<Command>();
	public MyAdapter(List<Command> list) {
		super();
		// Keeps the caller's list itself, so later edits to it appear after notifyDataSetChanged.
		this.list = list;
	}

	@Override
	public int getCount() {
		if(list!=null){
			return list.size();
		}else{
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if(list!=null){
			return list.get(position);
		}else{
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.command_list_item, null);
		if(view!=null){
			TextView tv = view.findViewById(R.id.rcommand_list_item_tv);
			tv.setText(list.get(position).getName());
		}
		return view;
	}

}
