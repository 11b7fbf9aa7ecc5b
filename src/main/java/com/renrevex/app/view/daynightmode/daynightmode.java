package com.renrevex.app.view.daynightmode;

/*
* 白天夜间模式切换
*/
public interface daynightmode {
}
