/*
 * Activity base that fixes the creation sequence: its final onCreate calls beforeCreate before
 * super.onCreate, then sets the layout named by the subclass's @ContentView, fills @ViewInJect
 * fields with views found in that layout, and finally calls initViewData and the required
 * afterCreate.
 */
package com.selrerix.helper.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;

public abstract  class BaseActivity extends Activity  {

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		//准备做些什么,持久化恢复数据什么的
		beforeCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		
		autoSetContentView();
		
		// Injection must follow autoSetContentView, since findViewById searches the layout set
		// there.
		autoInjectAllField();
		initViewData(savedInstanceState);
		afterCreate(savedInstanceState);
	}

	/***
	 * 自动解析XML布局文件
	 * 使用@ContentView注解+反射
	 */
	protected void autoSetContentView(){
		// Only the runtime class is checked; ContentView is not @Inherited, so an annotation on an
		// intermediate superclass is ignored.
		ContentView contentView=getClass().getAnnotation(ContentView.class);
		if (contentView!=null) {
			int xmlId=contentView.value();
			setContentView(xmlId);
		}else {
			Log.e("Error","需要设置布局xml @ContentView(resourceId)");
		}
	}
	/***
	 * 此时ContentView已经设置完成
	 * @param saveInstanceState
	 */
	protected void initViewData(Bundle saveInstanceState){};
	
	
	public abstract void afterCreate(Bundle savedInstanceState);

	public void beforeCreate(Bundle savedInstanceState){};

	/***
	 * 自动注入所有标注@ViewInJect的属性
	 */
	public void autoInjectAllField(){
		
		//暴力反射获取所有声明的属性
		try {
			// getDeclaredFields covers only the concrete class, not fields declared in its
			// superclasses.
			for(Field field : getClass().getDeclaredFields()){
				if(field.isAnnotationPresent(ViewInJect.class)){
					int contentViewID=field.getAnnotation(ViewInJect.class).value();
					if (contentViewID>0) {
						field.setAccessible(true);
						field.set(this, findViewById(contentViewID));
					}else {
						//未指定id时按属性名查找
						field.setAccessible(true);
						field.set(this, findViewById(this.getResources().getIdentifier(field.getName(), "id", this.getPackageName())));
					}

				}
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

}
