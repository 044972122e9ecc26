/*
 * Tab bar fragment with the index tab shown selected; each of the other three tabs reopens
 * MainActivity on its own page.
 */
package cn.pelledor.ui.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.pelledor.MainActivity;
import cn.pelledor.R;
import cn.pelledor.base.BaseFragment;

/**
 * 图标Fragment
 */
public class ToolsFragment extends BaseFragment implements View.OnClickListener {

	private long staId = 0;
	public String phone;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment system adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_view_tool, container,false);
		init(view);
		return view;

	}
	

	/**
	 * 初始化
	 */
	private void init(View v) {
		// The index tab gets no listener, so tapping it does nothing here.
		v.findViewById(R.id.tab_index).setSelected(true);
		v.findViewById(R.id.tab_my).setOnClickListener(this);
		v.findViewById(R.id.tab_favorite).setOnClickListener(this);
		v.findViewById(R.id.tab_more).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each tab maps to a fixed MainActivity page number: my is 2, favorite 3, more 4.
		switch (v.getId()) {
		case R.id.tab_my:
			MainActivity.startMainActivity(getActivity(), 2);
			break;
		case R.id.tab_favorite:
			MainActivity.startMainActivity(getActivity(), 3);
			break;
		case R.id.tab_more:
			MainActivity.startMainActivity(getActivity(), 4);
			break;
		default:
			break;
		}
	}
}
