package com.qualelor.sarcontroller;

import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ParserByPULL {
	
	
	/**
	 * Each "commands" element becomes one Command: its first attribute is the id, the text of a
	 * child "name" is its name, and the text of a child "command" is passed to setSex. The list is
	 * created at START_DOCUMENT, and a Command is added when its closing tag is reached.
	 */
	public static List<Command> getStudents(InputStream xml1) throws Throwable{
		List<Command> list1 = null;
		Command command1 = null;
		//1.获取xml的解析器 -XmlPullParser
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(xml1, "UTF-8");
		int eventCode = parser.getEventType();//当前的事件类型
		while(eventCode!=XmlPullParser.END_DOCUMENT){
			
			Log.d("lirui", String.valueOf(eventCode));
			switch (eventCode) {
			case XmlPullParser.START_DOCUMENT:
				//创建一个集合
				list1 = new ArrayList<Command>();
				break;
				
			case XmlPullParser.START_TAG:
				//为对象赋值
				String name1 = parser.getName();
				Log.d("lirui", name1);
				if("commands".equals(name1)){
					command1 = new Command();
					// Index 0 assumes the element has at least one attribute.
					String att = parser.getAttributeValue(0);
					command1.setId(att);
				}
				
				if(command1!=null){
					//给相信属性赋值
					if("name".equals(name1)){
						// nextText() moves the parser to the matching end tag, so the following
						// next() continues after this child element.
						String name=parser.nextText();
						command1.setName(name);
					}
					if("command".equals(name1)){
						String age=parser.nextText();
						command1.setSex(age);
					}
				}
				break;
				
			case XmlPullParser.END_TAG:
				//对象添加到集合
				if("commands".equals(parser.getName())){
					list1.add(command1);
					command1 = null;
				}
				break;
			}
			eventCode = parser.next();
		}
		return list1;
	}
}
