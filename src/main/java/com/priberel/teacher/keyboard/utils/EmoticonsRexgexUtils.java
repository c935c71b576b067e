package com.priberel.teacher.keyboard.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.priberel.teacher.keyboard.bean.EmoticonBean;
import com.priberel.teacher.keyboard.bean.EmoticonSetBean;
import com.priberel.teacher.keyboard.db.DBUtil;
import com.priberel.teacher.keyboard.utils.imageloader.ImageBase;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows emoticon codes such as "[微笑]" in a text as their pictures.
 */
public class EmoticonsRexgexUtils {

	/**
	 * Matches one bracketed run with no bracket inside it. "[[a]" yields "[a]", and "[]" never
	 * matches, so at least one character must sit between the brackets.
	 */
	private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");

	/** Emoticon code to image uri, read from the emoticon database on first use. */
	private static final HashMap<String, String> faceUris = new HashMap<String, String>();

	/**
	 * Synchronized so that two first callers cannot fill the map at once. Every lookup takes the
	 * class lock.
	 */
	private static synchronized String getFaceUri(Context context, String code) {
		if (faceUris.isEmpty()) {
			// Still empty while the sets are being seeded; read again next time.
			DBUtil dbUtil = new DBUtil(context);
			try {
				for (EmoticonSetBean set : dbUtil.queryAllEmoticonSet()) {
					if (set.getEmoticonList() == null)
						continue;
					for (EmoticonBean bean : set.getEmoticonList()) {
						if (bean.getContent() != null && bean.getIconUri() != null)
							faceUris.put(bean.getContent(), bean.getIconUri());
					}
				}
			} finally {
				// Runs even when a query throws. The map then keeps whatever was read before the
				// throw, and if it stayed empty it is read again on the next call.
				dbUtil.cleanup();
			}
		}
		return faceUris.get(code);
	}

	/**
	 * Puts an image span over every known emoticon code of content into spannable, which holds
	 * the same text. Codes without a picture stay as text.
	 *
	 * @param view the TextView that will show the text; its font gives the picture size when
	 *            width or height is not positive (ViewGroup.LayoutParams.WRAP_CONTENT)
	 * @param width picture width in pixels
	 * @param height picture height in pixels
	 */
	public static void setTextFace(Context context, View view, String content, Spannable spannable,
			int width, int height) {
		if (content == null || spannable == null)
			return;
		int fontSize = 0;
		if (width <= 0 || height <= 0) {
			if (view instanceof TextView) {
				Paint.FontMetricsInt fm = ((TextView) view).getPaint().getFontMetricsInt();
				// The line height of the field's font in pixels. It is used for both sides, so the
				// picture comes out square.
				fontSize = fm.descent - fm.ascent;
			} else {
				fontSize = Utils.dip2px(context, 20);
			}
		}
		Matcher m = FACE_PATTERN.matcher(content);
		while (m.find()) {
			int start = m.start();
			int end = m.end();
			// content and spannable are expected to hold the same text. Matches come in rising
			// order, so once one runs past the spannable's end no later one fits.
			if (end > spannable.length())
				break;
			String uri = getFaceUri(context, m.group());
			if (uri == null)
				continue;
			Drawable drawable = ImageBase.getDrawable(context, uri);
			if (drawable == null)
				continue;
			// Each side that is not positive takes fontSize. For example, width 40 and height -2
			// give a picture 40 wide and fontSize high.
			drawable.setBounds(0, 0, width > 0 ? width : fontSize, height > 0 ? height : fontSize);
			// Exclusive on both ends, so text typed right before or after the code does not join
			// the span.
			spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
