/*
 * Seeds the emoticon database with two sets and builds keyboard configurations from the sets
 * stored there. Each set comes from a string table whose entries read "file,[label]".
 * initEmoticonsDB seeds the data on a background thread and guards this with a persisted flag.
 * getSimpleBuilder and getBuilder then read the sets back, so they find data only after seeding
 * has finished. ParseData turns each table entry into an EmoticonBean whose image URI is formed
 * with the given scheme.
 */
package com.priberel.teacher.ui.chat;

import android.content.Context;
import android.text.TextUtils;

import com.priberel.teacher.R;
import com.priberel.teacher.keyboard.bean.EmoticonBean;
import com.priberel.teacher.keyboard.bean.EmoticonSetBean;
import com.priberel.teacher.keyboard.db.DBUtil;
import com.priberel.teacher.keyboard.utils.EmoticonsKeyboardBuilder;
import com.priberel.teacher.keyboard.utils.Utils;
import com.priberel.teacher.keyboard.utils.imageloader.ImageBase;

import java.util.ArrayList;

public class EmoticonsUtils {

	/**
	 * Each entry must have exactly one comma; ParseData skips any entry that splits into more or
	 * fewer than two parts.
	 */
	public static String[] officeEmojiArray = { "office_0.png,[电话]",
			"office_1.png,[计算器]", "office_2.png,[传真]", "office_3.png,[POS机]",
			"office_4.png,[打印机]", "office_5.png,[PAD]", "office_6.png,[路由器]",
			"office_7.png,[电脑]", "office_8.png,[摄像头]", "office_9.png,[相机]",
			"office_10.png,[摄像机]", "office_11.png,[麦克风]", "office_12.png,[秒表]",
			"office_13.png,[闹钟]", "office_14.png,[台历]", "office_15.png,[书籍]",
			"office_16.png,[报纸]", "office_17.png,[公文包]", "office_18.png,[大货车]",
			"office_19.png,[吉普车]", "office_20.png,[公交车]", "office_21.png,[自行车]",
			"office_22.png,[高楼]", "office_23.png,[酒店]", "office_24.png,[营业额]",
			"office_25.png,[饼图]", "office_26.png,[柱图]", "office_27.png,[线图]",
			"office_28.png,[个人业绩]", "office_29.png,[举手]", "office_30.png,[维修员]",
			"office_31.png,[客服]", "office_32.png,[会议]", "office_33.png,[合同]",
			"office_34.png,[清单]", "office_35.png,[印章]", "office_36.png,[飞机]",
			"office_37.png,[银行卡]", "office_38.png,[奖杯]", "office_39.png,[钥匙]",
			"office_40.png,[苹果]", "office_41.png,[果汁]", "office_42.png,[牛排]",
			"office_43.png,[晴天]", "office_44.png,[下雨]", "office_45.png,[雷阵雨]",
			"office_46.png,[下雪]", "office_47.png,[篮球-1]", "office_48.png,[足球-1]" };
	// emoji组内表情
	public static String[] emojiArray = { "phiz_0.png,[微笑]", "phiz_1.png,[撇嘴]",
			"phiz_2.png,[色]", "phiz_3.png,[发呆]", "phiz_4.png,[得意]",
			"phiz_5.png,[流泪]", "phiz_6.png,[害羞]", "phiz_7.png,[闭嘴]",
			"phiz_8.png,[睡]", "phiz_9.png,[大哭]", "phiz_10.png,[尴尬]",
			"phiz_11.png,[发怒]", "phiz_12.png,[调皮]", "phiz_13.png,[呲牙]",
			"phiz_14.png,[惊讶]", "phiz_15.png,[难过]", "phiz_16.png,[酷]",
			"phiz_17.png,[冷汗]", "phiz_18.png,[抓狂]", "phiz_19.png,[吐]",
			"phiz_20.png,[偷笑]", "phiz_21.png,[可爱]", "phiz_22.png,[白眼]",
			"phiz_23.png,[傲慢]", "phiz_24.png,[饥饿]", "phiz_25.png,[困]",
			"phiz_26.png,[惊恐]", "phiz_27.png,[流汗]", "phiz_28.png,[憨笑]",
			"phiz_29.png,[大兵]", "phiz_30.png,[奋斗]", "phiz_31.png,[咒骂]",
			"phiz_32.png,[疑问]", "phiz_33.png,[嘘]", "phiz_34.png,[晕]",
			"phiz_35.png,[折磨]", "phiz_36.png,[衰]", "phiz_37.png,[骷髅]",
			"phiz_38.png,[敲打]", "phiz_39.png,[再见]", "phiz_40.png,[擦汗]",
			"phiz_41.png,[抠鼻]", "phiz_42.png,[鼓掌]", "phiz_43.png,[糗大了]",
			"phiz_44.png,[坏笑]", "phiz_45.png,[左哼哼]", "phiz_46.png,[右哼哼]",
			"phiz_47.png,[哈欠]", "phiz_48.png,[鄙视]", "phiz_49.png,[委屈]",
			"phiz_50.png,[快哭了]", "phiz_51.png,[阴险]", "phiz_52.png,[亲亲]",
			"phiz_53.png,[吓]", "phiz_54.png,[可怜]", "phiz_55.png,[菜刀]",
			"phiz_56.png,[西瓜]", "phiz_57.png,[啤酒]", "phiz_58.png,[篮球]",
			"phiz_59.png,[乒乓]", "phiz_60.png,[咖啡]", "phiz_61.png,[饭]",
			"phiz_62.png,[猪头]", "phiz_63.png,[玫瑰]", "phiz_64.png,[凋谢]",
			"phiz_65.png,[示爱]", "phiz_66.png,[爱心]", "phiz_67.png,[心碎]",
			"phiz_68.png,[蛋糕]", "phiz_69.png,[闪电]", "phiz_70.png,[炸弹]",
			"phiz_71.png,[刀]", "phiz_72.png,[足球]", "phiz_73.png,[瓢虫]",
			"phiz_74.png,[便便]", "phiz_75.png,[月亮]", "phiz_76.png,[太阳]",
			"phiz_77.png,[礼物]", "phiz_78.png,[拥抱]", "phiz_79.png,[强]",
			"phiz_80.png,[弱]", "phiz_81.png,[握手]", "phiz_82.png,[胜利]",
			"phiz_83.png,[抱拳]", "phiz_84.png,[勾引]", "phiz_85.png,[拳头]",
			"phiz_86.png,[差劲]", "phiz_87.png,[爱你]", "phiz_88.png,[no]",
			"phiz_89.png,[ok]", "phiz_90.png,[爱情]", "phiz_91.png,[飞吻]",
			"phiz_92.png,[跳跳]", "phiz_93.png,[发抖]", "phiz_94.png,[怄火]",
			"phiz_95.png,[转圈]", "phiz_96.png,[磕头]", "phiz_97.png,[回头]",
			"phiz_98.png,[跳绳]", "phiz_99.png,[挥手]", "phiz_100.png,[激动]",
			"phiz_101.png,[双喜]", "phiz_102.png,[鞭炮]", "phiz_103.png,[灯笼]",
			"phiz_104.png,[发财]" };

	/**
	 * 初始化数据库数据，第一次显示表情时使用
	 */
	public static void initEmoticonsDB(final Context context) {

		// The flag is set only at the end of the worker thread, after both sets are inserted.
		if (!Utils.isInitDb(context)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The DBUtil is created on the worker thread and released with cleanup once
					// both inserts finish.
					DBUtil dbUtil = new DBUtil(context);
					// 插入 普通表情
					ArrayList<EmoticonBean> emojis = ParseData(emojiArray, 0,
							ImageBase.Scheme.ASSETS);
					// The set name "phiz" must match the name queried in getSimpleBuilder.
					EmoticonSetBean emojiEmoticonSetBean = new EmoticonSetBean(
							"phiz", 3, 7);
					// The first emoji asset serves as the set's tab icon.
					emojiEmoticonSetBean.setIconUri("assets://phiz_0.png");
					emojiEmoticonSetBean.setItemPadding(20);
					emojiEmoticonSetBean.setVerticalSpacing(10);
					emojiEmoticonSetBean.setShowDelBtn(true);
					emojiEmoticonSetBean.setEmoticonList(emojis);
					dbUtil.insertEmoticonSet(emojiEmoticonSetBean);

					// 插入 office表情
					ArrayList<EmoticonBean> officeEmojis = ParseData(
							officeEmojiArray, 0, ImageBase.Scheme.ASSETS);
					EmoticonSetBean officeEmojiEmoticonSetBean = new EmoticonSetBean(
							"office", 3, 7);
					// The office set uses office_17.png as its tab icon, not its first entry.
					officeEmojiEmoticonSetBean.setIconUri("assets://office_17.png");
					officeEmojiEmoticonSetBean.setItemPadding(20);
					officeEmojiEmoticonSetBean.setVerticalSpacing(10);
					officeEmojiEmoticonSetBean.setShowDelBtn(true);
					officeEmojiEmoticonSetBean.setEmoticonList(officeEmojis);
					dbUtil.insertEmoticonSet(officeEmojiEmoticonSetBean);
					dbUtil.cleanup();
					// If an insert throws, the thread ends before this line, the flag stays false,
					// and the next call seeds again.
					Utils.setIsInitDb(context, true);
				}
			}).start();
		}
	}

	/**
	 * Loads only the sets named "phiz" and "office", the names used by the seeding above.
	 */
	public static EmoticonsKeyboardBuilder getSimpleBuilder(Context context) {
		// Fetches only the two seeded sets by name, then releases the database before building.
		DBUtil dbUtil = new DBUtil(context);
		ArrayList<EmoticonSetBean> emoticonSetBeanList = dbUtil
				.queryEmoticonSet("phiz", "office");
		dbUtil.cleanup();

		ArrayList<AppBean> appBeens = new ArrayList<AppBean>();
		String[] apps_func = context.getResources().getStringArray(
				R.array.apps_func);
		String[] apps_func_icon = context.getResources().getStringArray(
				R.array.apps_func_icon);
		// The two string arrays are read by the same index, so apps_func_icon must be at least as
		// long as apps_func.
		for (int i = 0; i < apps_func.length; i++) {
			AppBean appBean = new AppBean();
			appBean.setId(i);
			appBean.setIcon(apps_func_icon[i]);
			appBean.setFuncName(apps_func[i]);
			appBeens.add(appBean);
		}

		// The builder receives only the emoticon set list.
		EmoticonsKeyboardBuilder simpleBuilder = new EmoticonsKeyboardBuilder.Builder()
				.setEmoticonSetBeanList(emoticonSetBeanList).build();
		return simpleBuilder;
	}

	/**
	 * 获取EmoticonsKeyboardBuilder,从数据库中查询全部表情组
	 */
	public static EmoticonsKeyboardBuilder getBuilder(Context context) {
		// Unlike getSimpleBuilder, this reads every stored set, including any added beyond the two
		// seeded ones.
		DBUtil dbUtil = new DBUtil(context);
		ArrayList<EmoticonSetBean> emoticonSetBeanList = dbUtil
				.queryAllEmoticonSet();
		dbUtil.cleanup();

		ArrayList<AppBean> appBeens = new ArrayList<AppBean>();
		String[] apps_func = context.getResources().getStringArray(
				R.array.apps_func);
		String[] apps_func_icon = context.getResources().getStringArray(
				R.array.apps_func_icon);
		for (int i = 0; i < apps_func.length; i++) {
			AppBean appBean = new AppBean();
			appBean.setId(i);
			appBean.setIcon(apps_func_icon[i]);
			appBean.setFuncName(apps_func[i]);
			appBeens.add(appBean);
		}

		EmoticonsKeyboardBuilder simpleBuilder = new EmoticonsKeyboardBuilder.Builder()
				.setEmoticonSetBeanList(emoticonSetBeanList).build();
		return simpleBuilder;
	}

	/**
	 * 获取数据
	 * 
	 * @param emojiArray
	 *            该组表情的字符串数组
	 * @param setId
	 *            该组表情对应的id
	 * @param scheme
	 *            URI scheme
	 */
	public static ArrayList<EmoticonBean> ParseData(String[] emojiArray,
			long setId, ImageBase.Scheme scheme) {
		// Any exception during parsing makes the method return null instead of a partial list, so
		// callers must handle null.
		try {
			ArrayList<EmoticonBean> emojis = new ArrayList<EmoticonBean>();
			for (int i = 0; i < emojiArray.length; i++) {
				String emoji = emojiArray[i];
				// Null or empty entries are skipped silently.
				if (TextUtils.isEmpty(emoji)) {
					continue;
				}
				// For example, "phiz_0.png,[微笑]" splits into "phiz_0.png" and "[微笑]". An entry
				// with a second comma gives three parts and is skipped.
				String[] strings = emoji.trim().toString().split(",");
				if (strings == null || strings.length != 2) {
					continue;
				}

				// With the DRAWABLE scheme, the text from the last dot onward is removed before
				// forming the URI, so "phiz_0.png" becomes "phiz_0". Other schemes pass the full
				// file name to toUri.
				if (scheme == ImageBase.Scheme.DRAWABLE) {
					if (strings[0].contains(".")) {
						strings[0] = strings[0].substring(0,
								strings[0].lastIndexOf("."));
					}
					strings[0] = scheme.toUri(strings[0]);
				} else {
					strings[0] = scheme.toUri(strings[0]);
				}
				// Every bean carries the caller's setId, the formed URI and the bracketed label.
				EmoticonBean emojiBean = new EmoticonBean(setId, strings[0],
						strings[1]);
				emojis.add(emojiBean);
			}
			return emojis;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
