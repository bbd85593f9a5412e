/*
 * Queries the contacts provider for every phone-number row, projecting only display name and
 * number with no filter or sort order; the caller owns the returned cursor and must close it.
 */
package cn.lanroren.gsjk.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * 查询手机通讯录
 */
public class ContactHelper {

	/**
	 * 联系人姓名(display_name)与号码(data1)
	 */
	public static Cursor queryContacts(Context pContext) {
		return pContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
				null, null, null);
	}
}
