package com.garvivik;

import java.io.File;
import java.util.HashMap;

/**
 * One ad of the ad config. Ad number i is read from the tags that carry its number, one a line, in
 * the style of the global tags:
 * [adi_id] the advertised app's package, [adi_title], [adi_order], [adi_repeat] 1 or 0,
 * [adi_zip] the address of its zip, [adi_scale], [adi_version], [adi_type] link or engine,
 * [adi_url] the target of a link, and [adi_text_xx] the text in language xx.
 */
public final class AdEntry
{
	public enum AdType
	{
		NONE, LINK, ENGINE
	}

	// 被推广的应用包名：广告的键、缓存文件夹名和点击目标
	public String id;
	public String title;
	public int order;
	public boolean repeatable;
	public String zipUrl;
	public float scale;
	public String version;
	public AdType type;
	public HashMap<String, String> texts = new HashMap<String, String>();
	public String targetUrl;
	// 广告在配置里的序号，也是通知的id
	public int adId;

	/**
	 * The value after a tag, up to the end of its line, or null when the text has no such tag.
	 * AdMgr.GetCfgString reads the same file by it.
	 */
	public static String getTagValue(String text, String tag)
	{
		if (text == null)
			return null;
		int idx = text.indexOf(tag);
		if (idx == -1)
			return null;
		int end = text.length();
		int cr = text.indexOf('\r', idx);
		int lf = text.indexOf('\n', idx);
		if (cr != -1)
			end = cr;
		if (lf != -1 && lf < end)
			end = lf;
		return text.substring(idx + tag.length(), end);
	}

	public static boolean hasEntry(String text, int i)
	{
		return getTagValue(text, "[ad" + i + "_id]") != null;
	}

	public AdEntry(String text, int i)
	{
		String prefix = "[ad" + i + "_";
		adId = i;
		id = field(text, prefix + "id]", "");
		title = field(text, prefix + "title]", "");
		order = Integer.parseInt(field(text, prefix + "order]", String.valueOf(i)));
		repeatable = field(text, prefix + "repeat]", "0").equals("1");
		zipUrl = field(text, prefix + "zip]", "");
		scale = Float.parseFloat(field(text, prefix + "scale]", "1"));
		version = field(text, prefix + "version]", "");
		targetUrl = field(text, prefix + "url]", "");
		String t = field(text, prefix + "type]", "");
		type = t.equalsIgnoreCase("link") ? AdType.LINK : t.equalsIgnoreCase("engine") ? AdType.ENGINE : AdType.NONE;

		String textTag = prefix + "text_";
		for (int idx = text == null ? -1 : text.indexOf(textTag); idx != -1; idx = text.indexOf(textTag, idx + 1))
		{
			int close = text.indexOf(']', idx);
			String lang = text.substring(idx + textTag.length(), close);
			texts.put(lang, getTagValue(text, textTag + lang + "]"));
		}
	}

	private static String field(String text, String tag, String def)
	{
		String val = getTagValue(text, tag);
		return val == null ? def : val.trim();
	}

	/**
	 * A cached entry can be used as it is when its zip is already in the ads cache.
	 */
	public boolean isValid()
	{
		if (id.length() == 0)
			return false;
		return zipUrl.length() == 0 || new File(AdFileHelper.getBaseDir() + id + "/ad.zip").exists();
	}

	/**
	 * The ad is about to be shown: its time of use is kept in the ads cache (see
	 * AdFileHelper.isStale).
	 */
	public void prepare()
	{
		AdFileHelper.writeUseTime(id);
	}

	/**
	 * The ad was shown as a notification: this too is a use of the ad.
	 */
	public void markShown()
	{
		AdFileHelper.writeUseTime(id);
	}
}
