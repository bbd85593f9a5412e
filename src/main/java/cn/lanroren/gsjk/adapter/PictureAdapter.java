package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import cn.lanroren.gsjk.base.Constants;

import com.b.a.b.c_2;
import com.b.a.b.d_2;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose image fields hold media ids, not resource ids or URIs.
 */
public class PictureAdapter extends SimpleAdapter {

	Context context;
	d_2 imageLoader = d_2.a();
	c_2 displayOptions;
	
	public PictureAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		
		super(context, data, resource, from, to);
		this.context = context;
		displayOptions = new c_2.a_2()
		.a(true)
		.b(true).a();
	}
	
	@Override
	public void setViewImage( ImageView v, String value) {
		v.setTag(value);
		// For example, the id "42" loads mediaUrl + "?id=42&type=thumb2".
		imageLoader.a(Constants.mediaUrl + "?id=" + value + "&type=thumb2", v, displayOptions);
	}
	
}
