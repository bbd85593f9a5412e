/*
 * Checks IdCardUtil.check, which gives "true" for a valid 18-character number and a reason
 * otherwise.
 */
package cn.lanroren.gsjk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class IdCardUtilTest {

	/** IdBindAty binds only when check gives "true" and otherwise shows the reason. */
	@Test
	public void checksLengthBirthDateAndCheckDigit() {
		assertEquals("true", IdCardUtil.check("11010519491231002X"));
		// A lowercase x check character is accepted like X.
		assertEquals("true", IdCardUtil.check("11010519491231002x"));
		assertEquals("身份证号码应为18位", IdCardUtil.check("110105194912310"));
		// Here the eight birth digits name a day February lacks.
		assertEquals("身份证号码中的出生日期无效", IdCardUtil.check("110105194902301234"));
		// Same first 17 digits as the valid number above, whose last character is X, not 1.
		assertEquals("身份证号码校验位不正确", IdCardUtil.check("110105194912310021"));
		assertNotEquals("true", IdCardUtil.check("1101051949123100A2"));
	}
}
