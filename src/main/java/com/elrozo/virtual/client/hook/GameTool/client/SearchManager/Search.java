/*
 * Reads this process's memory map from /proc and keeps the start and end address of each mapping
 * whose line does not mention /dev/, /system/ or /data/. StartSearch then asks ToolCore to scan
 * each kept range for one fixed byte pattern and gathers every hit. get() hands out one shared
 * instance whose range list and result list persist between calls. init() must run first, or
 * StartSearch returns null.
 */
package com.elrozo.virtual.client.hook.GameTool.client.SearchManager;

import com.elrozo.virtual.client.hook.GameTool.ToolCore;
import com.elrozo.virtual.client.hook.GameTool.helper.utils.LOGE;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Search {
	/**
	 * Ranges from the last read_map, each a map with "front" (start) and "after" (end) hex text;
	 * cleared and refilled on every read.
	 */
	private List<Map<String, String>> lst;
	/**
	 * Reused by each StartSearch (cleared first); ScreenSearch hands back this same list.
	 */
	private List<Map<String, String>> SearchResult;
	private static Search mSearch;
	private boolean isInit =false;
	
	public Search() {
		lst = new ArrayList<Map<String,String>>();
		SearchResult = new ArrayList<Map<String,String>>();
	}
	public static Search get()
	{
		if(mSearch!=null)
       	{
       		return mSearch;
       	}
       	else
       	{
       		mSearch=new Search();
       		return mSearch;
       	}
	}
	public Search init()
	{
		// isInit becomes true even if the read failed, so StartSearch then depends on the
		// empty-list check.
		read_map();
		isInit=true;
		return this;
	}
	public List<Map<String, String>> read_map()
	{
		lst.clear();
		int Pid = android.os.Process.myPid();
		File Maps;
		// A negative pid falls back to /proc/self/maps; otherwise this process's own numbered
		// entry is read.
		if(Pid<0)
			Maps = new File("/proc/self/maps");
		else
			Maps = new File("/proc/"+Pid+"/maps");
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(Maps))))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				// Matches these paths anywhere in the line, so device mappings and files under
				// those directories are dropped while anonymous mappings stay.
				if (line.indexOf("/dev/") != -1
						|| line.indexOf("/system/") != -1
						|| line.indexOf("/data/") != -1)
					continue;
				Map<String, String> map = new HashMap<String, String>();
				// For "12c00000-12e00000 rw-p ..." this gives front "12c00000" and after
				// "12e00000".
				String strMemory = line.split("[ ]")[0];
				String[] SP_memory = strMemory.split("[-]");
				String front = SP_memory[0];
				String after = SP_memory[1];
				map.put("front", front);
				map.put("after", after);
				lst.add(map);
			}
			LOGE.out("Read maps Success");
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			LOGE.out(Maps.toString()+"  FileNotFoundException");
			// Opening failed before any line was added, so lst is left empty.
			return null;
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			LOGE.out("Read maps IOExceptionn "+ioe.toString());
			return null;
		}
		return lst;
	}
	/**
	 * 在所有内存段中搜索固定的字节序列
	 * @param value_array 未使用
	 * @return 返回maps内存空间范围信息和该内存空间下的偏移比对地址
	 */
	
	public List<Map<String, String>> StartSearch(final String[] value_array)
	{
		if(!isInit)
		{
			LOGE.out("Search Uninitialized!");
			return null;
		}
		// No usable ranges yields null rather than an empty list.
		if(lst.size()<1)
		{
			LOGE.out("Memory Non Conformity");
			return null;	
		}
		SearchResult.clear();

		// 循环内存基址
		int ret = 1;
		for (int ia = 0; ia < lst.size(); ia++)
		{
			Map<String, String> map = lst.get(ia);
			String front = map.get("front");
			String after = map.get("after");
			// Range id such as "12c00000-12e00000", used both for the scan and as the result's
			// "soname".
			String SearchMemoryId = front + "-" + after;
			String[] byteSequence={"0x21","0x74","0x8C","0x05","0x00","0x00","0x00","0x00","0x00","0x2A","0x00",};
			ret = 1;
			// 循环搜索开始，直至匹配失败
			int isign=0;
			// isign goes 0, 1, 2… until ToolCore returns 0; returns 40, 96, 0 give two results
			// with deviations "40" and "96".
			while (ret!=0)
			{
				ret = ToolCore.get().SearchDeviationFormJava(SearchMemoryId,byteSequence,isign);
				if (ret!=0)
				{
					Map<String, String> searchmap = new HashMap<String, String>();
					// "address" holds the range start, not the hit; the hit is start plus
					// "deviation".
					searchmap.put("address", front);
					searchmap.put("deviation", ""+ret);
					searchmap.put("soname", SearchMemoryId);
					SearchResult.add(searchmap);
				}
				isign++;
			}
		}
		return SearchResult;
	}
	
	
	/**
	 * 直接返回上一次搜索的结果，不进行二次搜索
	 * @return 上一次搜索的结果
	 */
	public List<Map<String, String>> ScreenSearch(List<Map<String, String>> ScreenMemory,final String[] value_array)
	{
		return SearchResult;
	}
	
}
