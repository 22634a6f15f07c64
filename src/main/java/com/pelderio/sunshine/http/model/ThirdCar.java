package com.pelderio.sunshine.http.model;

import org.simpleframework.xml.Root;

/** 闪赔协议中的三者车一方，字段与标的车相同 */
@Root(name = "thirdCar", strict = false)
public class ThirdCar extends StandardCar {
}
