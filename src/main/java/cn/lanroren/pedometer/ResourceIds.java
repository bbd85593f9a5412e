/*
 * Exposes the launcher icon's drawable id as a static constant.
 */
package cn.lanroren.pedometer;

public final class ResourceIds {
	
	public static final class DrawableIds{
		public final static int ic_launcher;
		
		static{
			ic_launcher = R.drawable.ic_launcher;
		}
	}
}
