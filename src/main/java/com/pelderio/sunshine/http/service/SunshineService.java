package com.pelderio.sunshine.http.service;

import com.pelderio.sunshine.http.model.CompensationResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import rx.Observable;

/**
 * 案件相关的Web接口，基地址为R.string.url_base
 */
public interface SunshineService {

	/** 手机号下的案件列表，纯文本：案件以@@分隔，字段以*分隔 */
	@GET("CaseList")
	Observable<String> queryCaseList(@Query("phone") String phoneNum);

	/** 闪赔协议查询，请求与应答均为XML */
	@FormUrlEncoded
	@POST("Compensation")
	Observable<CompensationResponse> queryCompensation(@Field("requestXml") String requestXml);
}
