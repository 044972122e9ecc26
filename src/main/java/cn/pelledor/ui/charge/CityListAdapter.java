/*
 * Adapts a list of SortCityInfo to city rows. It shows a letter label on the first row of each
 * group and a check mark on the row whose pinyin matches currentCityPy. The list is the caller's
 * own reference until refreshView swaps it. getSectionForPosition and getPositionForSection
 * together decide which rows get a label.
 */
package cn.pelledor.ui.charge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.pelledor.R;
import cn.pelledor.entry.SortCityInfo;

import java.util.ArrayList;

public class CityListAdapter extends BaseAdapter implements SectionIndexer{
	
	private Context context;
	private ArrayList<SortCityInfo> list = new ArrayList<SortCityInfo>();
	private LayoutInflater inflater;
	
	/**
	 * Holds only until setCurrentCityPy is called; CityActivity sets it straight after
	 * construction.
	 */
	private String currentCityPy = "shenzhen";
	
	public CityListAdapter(Context context, ArrayList<SortCityInfo> list ){
		this.context = context;
		this.list = list;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Swaps in another list by reference, such as a search result, and redraws; getList then
	 * returns that list.
	 */
	public void refreshView(ArrayList<SortCityInfo> list){
		if(list != null){
			this.list = list;
			notifyDataSetChanged();
		}
	}
	
	public ArrayList<SortCityInfo> getList(){
		return list;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getCount() {
		return list==null ? 0 : list.size();
	}

	@Override
	public SortCityInfo getItem(int index) {
		return list==null ? null : list.get(index);
	}

	@Override
	public long getItemId(int position) {
		// Ids are adapter positions, which CityActivity relies on to index getList().
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		TempView tempView = null;
		
		View view = null;
		
		SortCityInfo info = list.get(position);
		
		if(info != null){
			// Reuses convertView's holder when the list recycles a row, so findViewById runs only
			// for new rows.
			if(convertView == null){
				view = inflater.inflate(R.layout.item_city_list_item, null);
				tempView = new TempView();
				tempView.indexTextView = (TextView)view.findViewById(R.id.indexTextView);
				tempView.selectedImageView = view.findViewById(R.id.selectedImageView);
				tempView.cityTextView = (TextView)view.findViewById(R.id.cityTextView);
				view.setTag(tempView);
			}else{				
				tempView = (TempView)convertView.getTag();
				view = convertView;
			}
			// A row is labeled only if it is the first of its section. For sort strings A, A, B,
			// position 1 maps to section A, whose first row is 0, so its label is hidden. Position
			// 2 is the first B, so its label is shown.
			int section = getSectionForPosition(position);
			if(position == getPositionForSection(section)){
				tempView.indexTextView.setVisibility(View.VISIBLE);
				tempView.indexTextView.setText(info.getSortStr());
			}else{
				tempView.indexTextView.setVisibility(View.GONE);
			}
			
			if(info.cityNamePinYin.equals(this.currentCityPy)){
				tempView.selectedImageView.setVisibility(View.VISIBLE);
				tempView.cityTextView.setTextColor(context.getResources().getColor(R.color.color_333333));
			}else{
				tempView.selectedImageView.setVisibility(View.INVISIBLE);
				tempView.cityTextView.setTextColor(context.getResources().getColor(R.color.color_666666));
			}
			
			tempView.cityTextView.setText(info.cityNameCn);
		}
		return view;
	}
	
	private class TempView {

		TextView indexTextView;
		View selectedImageView;
		TextView cityTextView;
	}
	
	public void setCurrentCityPy(String currentCityPy) {
		this.currentCityPy = currentCityPy;
	}
	

	@Override
	public int getSectionForPosition(int position) {
		// A section is the char code of the sort string's first character, for example 66 for B.
		return list == null ? 0 : (int) list.get(position).getSortStr().charAt(0);
	}

	@Override
	public int getPositionForSection(int section) {
		// Scans linearly for the first row whose uppercased first sort character equals section,
		// and returns -1 when none does. getView calls it once per drawn row.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getSortStr();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}
	
	private String getAlpha(String str) {
		// str must contain a non-blank character, or substring throws. Anything outside A–Z, such
		// as a digit, maps to #.
		String sortStr = str.trim().substring(0, 1).toUpperCase();
		if (sortStr.matches("[A-Z]")) {
			return sortStr;
		} else {
			return "#";
		}
	}
}
