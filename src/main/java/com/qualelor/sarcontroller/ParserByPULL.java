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
	 * child "name" is its name, and the text of a child "command" is its command. The list is
	 * created at START_DOCUMENT, and a Command is added when its closing tag is reached.
	 */
	public static List<Command> getCommands(InputStream xml) throws Throwable{
		List<Command> list = null;
		Command command = null;
		//1.获取xml的解析器 -XmlPullParser
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(xml, "UTF-8");
		int eventCode = parser.getEventType();//当前的事件类型
		while(eventCode!=XmlPullParser.END_DOCUMENT){
			
			Log.d("lirui", String.valueOf(eventCode));
			switch (eventCode) {
			case XmlPullParser.START_DOCUMENT:
				//创建一个集合
				list = new ArrayList<Command>();
				break;
				
			case XmlPullParser.START_TAG:
				//为对象赋值
				String name = parser.getName();
				Log.d("lirui", name);
				if("commands".equals(name)){
					command = new Command();
					// Index 0 assumes the element has at least one attribute.
					command.setId(parser.getAttributeValue(0));
				}
				
				if(command!=null){
					//给相信属性赋值
					if("name".equals(name)){
						// nextText() moves the parser to the matching end tag, so the following
						// next() continues after this child element.
						command.setName(parser.nextText());
					}
					if("command".equals(name)){
						command.setCommand(parser.nextText());
					}
				}
				break;
				
			case XmlPullParser.END_TAG:
				//对象添加到集合
				if("commands".equals(parser.getName())){
					list.add(command);
					command = null;
				}
				break;
			}
			eventCode = parser.next();
		}
		return list;
	}
}
