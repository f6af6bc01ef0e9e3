/*
 * Static lookup tables translate integer message codes into names and back. A code resolves to a
 * "service class:message" string (getClassMethodByCode) or to a nested model class name
 * (getModelByCode), and getCodeByModel turns a model class name back into its code. isDecode
 * consults a separate small set of codes. Each map is filled once, when the class initializes, and
 * no method here writes to it. Nothing derives one map from another, so a new message needs
 * matching entries added by hand to CODE_TO_METHOD, CODE_TO_MODEL and MODEL_TO_CODE.
 */
package com.j1.pb.service.mapping;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务 Code 与 Method 映射
 *
 */
public final class ServiceCodeMapping {
	
	/**
	 * The braces build an anonymous HashMap subclass whose instance initializer runs the puts, so
	 * the table is complete before any static method can read it. Values are the fully qualified
	 * service class, a colon, then the message name. Most requests use code N and their response
	 * N+1, such as 3324 for DocWithIDRequest and 3325 for DocWithIDResponse. That pairing is not a
	 * rule: 3420 deviceInfoRequest pairs with 3425, and 3432, 3433, 3408, 3434, 3419, 3421 and
	 * 3427 have no response entry. A repeated code would silently replace the earlier put.
	 */
	private static final Map<Integer, String> CODE_TO_METHOD = new HashMap<Integer, String>() {
		{
			put(3324, "com.j1.pb.service.HYChatService:DocWithIDRequest");
			put(3325, "com.j1.pb.service.HYChatService:DocWithIDResponse");
			put(3326, "com.j1.pb.service.HYChatService:SendMsgRequest");
			put(3327, "com.j1.pb.service.HYChatService:SendMsgResponse");
			put(3330, "com.j1.pb.service.HYChatService:ChatRecordRequest");
			put(3331, "com.j1.pb.service.HYChatService:ChatRecordResponse");
			put(3336, "com.j1.pb.service.HYChatService:GetMyConsultRequest");
			put(3337, "com.j1.pb.service.HYChatService:GetMyConsultResponse");
			put(3338, "com.j1.pb.service.HYChatService:ShakeRequest");
			put(3339, "com.j1.pb.service.HYChatService:ShakeResponse");
			put(3428, "com.j1.pb.service.HYChatService:ChatVerifyRequest");
			put(3429, "com.j1.pb.service.HYChatService:ChatVerifyResponse");
			// 3432 and 3433 are both requests, so here the N/N+1 request-response pattern does not
			// hold.
			put(3432, "com.j1.pb.service.HYChatService:TalkDoctorAskRequest");
			put(3433, "com.j1.pb.service.HYChatService:TalkDisagreeRequest");
			put(3342, "com.j1.pb.service.HYDoctorService:RecommendedDocRequest");
			put(3343, "com.j1.pb.service.HYDoctorService:RecommendedDocResponse");
			put(3344, "com.j1.pb.service.HYDoctorService:PrivateDocRequest");
			put(3345, "com.j1.pb.service.HYDoctorService:PrivateDocResponse");
			put(3346, "com.j1.pb.service.HYDoctorService:AllDocRequest");
			put(3347, "com.j1.pb.service.HYDoctorService:AllDocResponse");
			put(3348, "com.j1.pb.service.HYDoctorService:GetDoctorInfoRequest");
			put(3349, "com.j1.pb.service.HYDoctorService:GetDoctorInfoResponse");
			put(3411, "com.j1.pb.service.HYDoctorService:EditDoctorInfoRequest");
			put(3412, "com.j1.pb.service.HYDoctorService:EditDoctorInfoResponse");
			put(3350, "com.j1.pb.service.HYDossierService:IllHistoryRequest");
			put(3351, "com.j1.pb.service.HYDossierService:IllHistoryResponse");
			put(3352, "com.j1.pb.service.HYDossierService:RemoveIllHistoryRequest");
			put(3353, "com.j1.pb.service.HYDossierService:RemoveIllHistoryResponse");
			put(3354, "com.j1.pb.service.HYDossierService:SingleIllDetailRequest");
			put(3355, "com.j1.pb.service.HYDossierService:SingleIllDetailResponse");
			put(3356, "com.j1.pb.service.HYDossierService:AddIllRequest");
			put(3357, "com.j1.pb.service.HYDossierService:AddIllResponse");
			put(3360, "com.j1.pb.service.HYHomeService:GetHomePageRequest");
			put(3361, "com.j1.pb.service.HYHomeService:GetHomePageResponse");
			put(3368, "com.j1.pb.service.HYHomeService:GetSearchedRequest");
			put(3369, "com.j1.pb.service.HYHomeService:GetSearchedResponse");
			put(3370, "com.j1.pb.service.HYQuestionService:AllQuestionRequest");
			put(3371, "com.j1.pb.service.HYQuestionService:AllQuestionResponse");
			put(3372, "com.j1.pb.service.HYQuestionService:PostQuestionRequest");
			put(3373, "com.j1.pb.service.HYQuestionService:PostQuestionResponse");
			put(3374, "com.j1.pb.service.HYQuestionService:GetMyQuestionRequest");
			put(3375, "com.j1.pb.service.HYQuestionService:GetMyQuestionResponse");
			put(3376, "com.j1.pb.service.HYQuestionService:GetQuestionDetailRequest");
			put(3377, "com.j1.pb.service.HYQuestionService:GetQuestionDetailResponse");
			put(3378, "com.j1.pb.service.HYQuestionService:GetDepartmentRequest");
			put(3379, "com.j1.pb.service.HYQuestionService:GetDepartmentResponse");
			put(3415, "com.j1.pb.service.HYQuestionService:PostAnswerRequest");
			put(3416, "com.j1.pb.service.HYQuestionService:PostAnswerResponse");
			put(3417, "com.j1.pb.service.HYQuestionService:MyRepliedQuestionListRequest");
			put(3418, "com.j1.pb.service.HYQuestionService:MyRepliedQuestionListResponse");
			// 3434 sits between 3408 and 3409 only in the source order; a HashMap keeps no order,
			// so placement here has no effect on lookups.
			put(3408, "com.j1.pb.service.HYSystemService:KeepLiveRequest");
			put(3434, "com.j1.pb.service.HYSystemService:VersionRequest");
			put(3409, "com.j1.pb.service.HYSystemService:VerifyRequest");
			put(3410, "com.j1.pb.service.HYSystemService:VerifyResponse");
			// These system message names start in lower case, and so do the matching model names
			// below; lookups by name are case-sensitive, so any name built elsewhere must keep
			// that spelling exactly.
			put(3419, "com.j1.pb.service.HYSystemService:deviceTokenRequest");
			put(3420, "com.j1.pb.service.HYSystemService:deviceInfoRequest");
			put(3425, "com.j1.pb.service.HYSystemService:deviceInfoResponse");
			put(3421, "com.j1.pb.service.HYSystemService:forceOfflineRequest");
			put(3382, "com.j1.pb.service.HYTradeService:AllMyConsultOrdersRequest");
			put(3383, "com.j1.pb.service.HYTradeService:AllMyConsultOrdersResponse");
			// 3257 and 3258 lie below the 3324–3434 span used by the other codes, so the codes
			// cannot be treated as one contiguous range.
			put(3257, "com.j1.pb.service.HYUserService:LoginRequest");
			put(3258, "com.j1.pb.service.HYUserService:LoginResponse");
			put(3427, "com.j1.pb.service.HYUserService:loginVerifyRequest");
			put(3390, "com.j1.pb.service.HYUserService:RegisterRequest");
			put(3391, "com.j1.pb.service.HYUserService:RegisterResponse");
			put(3392, "com.j1.pb.service.HYUserService:RegisterStop2Request");
			put(3393, "com.j1.pb.service.HYUserService:RegisterStop2Response");
			put(3406, "com.j1.pb.service.HYUserService:RegisterStop3Request");
			put(3407, "com.j1.pb.service.HYUserService:RegisterStop3Response");
			put(3423, "com.j1.pb.service.HYUserService:PatientListRequest");
			put(3424, "com.j1.pb.service.HYUserService:PatientListResponse");
		}
	};
	
	/**
	 * Both codes listed here, 3408 (KeepLiveRequest) and 3421 (forceOfflineRequest), also have
	 * entries in CODE_TO_MODEL and CODE_TO_METHOD. A model name can therefore still be looked up
	 * for them even though isDecode reports false. Storing false instead of true for a code would
	 * have exactly the same effect as true.
	 */
	private static final Map<Integer, Boolean> NO_DECODE = new HashMap<Integer, Boolean>() {
		{
			put(3408, true);
			put(3421, true);
		}
	};
	
	/**
	 * The key set matches CODE_TO_METHOD code for code. The outer class here is the service class
	 * name without its "Service" suffix and in the model package: for 3324, HYChatService becomes
	 * HYChat$DocWithIDRequest. '$' separates the outer class from the nested class. This is the
	 * binary-name form that Class.getName returns and Class.forName accepts for nested classes.
	 */
	private static final Map<Integer, String> CODE_TO_MODEL = new HashMap<Integer, String>() {
		{
			put(3324, "com.j1.pb.model.HYChat$DocWithIDRequest");
			put(3325, "com.j1.pb.model.HYChat$DocWithIDResponse");
			put(3326, "com.j1.pb.model.HYChat$SendMsgRequest");
			put(3327, "com.j1.pb.model.HYChat$SendMsgResponse");
			put(3330, "com.j1.pb.model.HYChat$ChatRecordRequest");
			put(3331, "com.j1.pb.model.HYChat$ChatRecordResponse");
			put(3336, "com.j1.pb.model.HYChat$GetMyConsultRequest");
			put(3337, "com.j1.pb.model.HYChat$GetMyConsultResponse");
			put(3338, "com.j1.pb.model.HYChat$ShakeRequest");
			put(3339, "com.j1.pb.model.HYChat$ShakeResponse");
			put(3428, "com.j1.pb.model.HYChat$ChatVerifyRequest");
			put(3429, "com.j1.pb.model.HYChat$ChatVerifyResponse");
			put(3432, "com.j1.pb.model.HYChat$TalkDoctorAskRequest");
			put(3433, "com.j1.pb.model.HYChat$TalkDisagreeRequest");
			put(3342, "com.j1.pb.model.HYDoctor$RecommendedDocRequest");
			put(3343, "com.j1.pb.model.HYDoctor$RecommendedDocResponse");
			put(3344, "com.j1.pb.model.HYDoctor$PrivateDocRequest");
			put(3345, "com.j1.pb.model.HYDoctor$PrivateDocResponse");
			put(3346, "com.j1.pb.model.HYDoctor$AllDocRequest");
			put(3347, "com.j1.pb.model.HYDoctor$AllDocResponse");
			put(3348, "com.j1.pb.model.HYDoctor$GetDoctorInfoRequest");
			put(3349, "com.j1.pb.model.HYDoctor$GetDoctorInfoResponse");
			put(3411, "com.j1.pb.model.HYDoctor$EditDoctorInfoRequest");
			put(3412, "com.j1.pb.model.HYDoctor$EditDoctorInfoResponse");
			put(3350, "com.j1.pb.model.HYDossier$IllHistoryRequest");
			put(3351, "com.j1.pb.model.HYDossier$IllHistoryResponse");
			put(3352, "com.j1.pb.model.HYDossier$RemoveIllHistoryRequest");
			put(3353, "com.j1.pb.model.HYDossier$RemoveIllHistoryResponse");
			put(3354, "com.j1.pb.model.HYDossier$SingleIllDetailRequest");
			put(3355, "com.j1.pb.model.HYDossier$SingleIllDetailResponse");
			put(3356, "com.j1.pb.model.HYDossier$AddIllRequest");
			put(3357, "com.j1.pb.model.HYDossier$AddIllResponse");
			put(3360, "com.j1.pb.model.HYHome$GetHomePageRequest");
			put(3361, "com.j1.pb.model.HYHome$GetHomePageResponse");
			put(3368, "com.j1.pb.model.HYHome$GetSearchedRequest");
			put(3369, "com.j1.pb.model.HYHome$GetSearchedResponse");
			put(3370, "com.j1.pb.model.HYQuestion$AllQuestionRequest");
			put(3371, "com.j1.pb.model.HYQuestion$AllQuestionResponse");
			put(3372, "com.j1.pb.model.HYQuestion$PostQuestionRequest");
			put(3373, "com.j1.pb.model.HYQuestion$PostQuestionResponse");
			put(3374, "com.j1.pb.model.HYQuestion$GetMyQuestionRequest");
			put(3375, "com.j1.pb.model.HYQuestion$GetMyQuestionResponse");
			put(3376, "com.j1.pb.model.HYQuestion$GetQuestionDetailRequest");
			put(3377, "com.j1.pb.model.HYQuestion$GetQuestionDetailResponse");
			put(3378, "com.j1.pb.model.HYQuestion$GetDepartmentRequest");
			put(3379, "com.j1.pb.model.HYQuestion$GetDepartmentResponse");
			put(3415, "com.j1.pb.model.HYQuestion$PostAnswerRequest");
			put(3416, "com.j1.pb.model.HYQuestion$PostAnswerResponse");
			put(3417, "com.j1.pb.model.HYQuestion$MyRepliedQuestionListRequest");
			put(3418, "com.j1.pb.model.HYQuestion$MyRepliedQuestionListResponse");
			put(3408, "com.j1.pb.model.HYSystem$KeepLiveRequest");
			put(3434, "com.j1.pb.model.HYSystem$VersionRequest");
			put(3409, "com.j1.pb.model.HYSystem$VerifyRequest");
			put(3410, "com.j1.pb.model.HYSystem$VerifyResponse");
			put(3419, "com.j1.pb.model.HYSystem$deviceTokenRequest");
			put(3420, "com.j1.pb.model.HYSystem$deviceInfoRequest");
			put(3425, "com.j1.pb.model.HYSystem$deviceInfoResponse");
			put(3421, "com.j1.pb.model.HYSystem$forceOfflineRequest");
			put(3382, "com.j1.pb.model.HYTrade$AllMyConsultOrdersRequest");
			put(3383, "com.j1.pb.model.HYTrade$AllMyConsultOrdersResponse");
			put(3257, "com.j1.pb.model.HYUser$LoginRequest");
			put(3258, "com.j1.pb.model.HYUser$LoginResponse");
			put(3427, "com.j1.pb.model.HYUser$loginVerifyRequest");
			put(3390, "com.j1.pb.model.HYUser$RegisterRequest");
			put(3391, "com.j1.pb.model.HYUser$RegisterResponse");
			put(3392, "com.j1.pb.model.HYUser$RegisterStop2Request");
			put(3393, "com.j1.pb.model.HYUser$RegisterStop2Response");
			put(3406, "com.j1.pb.model.HYUser$RegisterStop3Request");
			put(3407, "com.j1.pb.model.HYUser$RegisterStop3Response");
			put(3423, "com.j1.pb.model.HYUser$PatientListRequest");
			put(3424, "com.j1.pb.model.HYUser$PatientListResponse");
		}
	};
	
	/**
	 * This map is the hand-written inverse of CODE_TO_MODEL: each name maps back to the code that
	 * CODE_TO_MODEL gives it. For example, getModelByCode(3434) returns
	 * "com.j1.pb.model.HYSystem$VersionRequest", and getCodeByModel on that string returns 3434.
	 * Keys must be spelled in the same '$' form. The canonical dotted spelling
	 * "com.j1.pb.model.HYSystem.VersionRequest" finds nothing and yields null.
	 */
	private static final Map<String, Integer> MODEL_TO_CODE = new HashMap<String, Integer>() {
		{
			// If an entry here and its counterpart in CODE_TO_MODEL ever disagree, a
			// code-to-model-to-code round trip returns a different code or null without any error.
			put("com.j1.pb.model.HYChat$DocWithIDRequest", 3324);
			put("com.j1.pb.model.HYChat$DocWithIDResponse", 3325);
			put("com.j1.pb.model.HYChat$SendMsgRequest", 3326);
			put("com.j1.pb.model.HYChat$SendMsgResponse", 3327);
			put("com.j1.pb.model.HYChat$ChatRecordRequest", 3330);
			put("com.j1.pb.model.HYChat$ChatRecordResponse", 3331);
			put("com.j1.pb.model.HYChat$GetMyConsultRequest", 3336);
			put("com.j1.pb.model.HYChat$GetMyConsultResponse", 3337);
			put("com.j1.pb.model.HYChat$ShakeRequest", 3338);
			put("com.j1.pb.model.HYChat$ShakeResponse", 3339);
			put("com.j1.pb.model.HYChat$ChatVerifyRequest", 3428);
			put("com.j1.pb.model.HYChat$ChatVerifyResponse", 3429);
			put("com.j1.pb.model.HYChat$TalkDoctorAskRequest", 3432);
			put("com.j1.pb.model.HYChat$TalkDisagreeRequest", 3433);
			put("com.j1.pb.model.HYDoctor$RecommendedDocRequest", 3342);
			put("com.j1.pb.model.HYDoctor$RecommendedDocResponse", 3343);
			put("com.j1.pb.model.HYDoctor$PrivateDocRequest", 3344);
			put("com.j1.pb.model.HYDoctor$PrivateDocResponse", 3345);
			put("com.j1.pb.model.HYDoctor$AllDocRequest", 3346);
			put("com.j1.pb.model.HYDoctor$AllDocResponse", 3347);
			put("com.j1.pb.model.HYDoctor$GetDoctorInfoRequest", 3348);
			put("com.j1.pb.model.HYDoctor$GetDoctorInfoResponse", 3349);
			put("com.j1.pb.model.HYDoctor$EditDoctorInfoRequest", 3411);
			put("com.j1.pb.model.HYDoctor$EditDoctorInfoResponse", 3412);
			put("com.j1.pb.model.HYDossier$IllHistoryRequest", 3350);
			put("com.j1.pb.model.HYDossier$IllHistoryResponse", 3351);
			put("com.j1.pb.model.HYDossier$RemoveIllHistoryRequest", 3352);
			put("com.j1.pb.model.HYDossier$RemoveIllHistoryResponse", 3353);
			put("com.j1.pb.model.HYDossier$SingleIllDetailRequest", 3354);
			put("com.j1.pb.model.HYDossier$SingleIllDetailResponse", 3355);
			put("com.j1.pb.model.HYDossier$AddIllRequest", 3356);
			put("com.j1.pb.model.HYDossier$AddIllResponse", 3357);
			put("com.j1.pb.model.HYHome$GetHomePageRequest", 3360);
			put("com.j1.pb.model.HYHome$GetHomePageResponse", 3361);
			put("com.j1.pb.model.HYHome$GetSearchedRequest", 3368);
			put("com.j1.pb.model.HYHome$GetSearchedResponse", 3369);
			put("com.j1.pb.model.HYQuestion$AllQuestionRequest", 3370);
			put("com.j1.pb.model.HYQuestion$AllQuestionResponse", 3371);
			put("com.j1.pb.model.HYQuestion$PostQuestionRequest", 3372);
			put("com.j1.pb.model.HYQuestion$PostQuestionResponse", 3373);
			put("com.j1.pb.model.HYQuestion$GetMyQuestionRequest", 3374);
			put("com.j1.pb.model.HYQuestion$GetMyQuestionResponse", 3375);
			put("com.j1.pb.model.HYQuestion$GetQuestionDetailRequest", 3376);
			put("com.j1.pb.model.HYQuestion$GetQuestionDetailResponse", 3377);
			put("com.j1.pb.model.HYQuestion$GetDepartmentRequest", 3378);
			put("com.j1.pb.model.HYQuestion$GetDepartmentResponse", 3379);
			put("com.j1.pb.model.HYQuestion$PostAnswerRequest", 3415);
			put("com.j1.pb.model.HYQuestion$PostAnswerResponse", 3416);
			put("com.j1.pb.model.HYQuestion$MyRepliedQuestionListRequest", 3417);
			put("com.j1.pb.model.HYQuestion$MyRepliedQuestionListResponse", 3418);
			// 3408 maps back even though isDecode(3408) is false, so a KeepLiveRequest model name
			// still resolves to a code.
			put("com.j1.pb.model.HYSystem$KeepLiveRequest", 3408);
			put("com.j1.pb.model.HYSystem$VersionRequest", 3434);
			put("com.j1.pb.model.HYSystem$VerifyRequest", 3409);
			put("com.j1.pb.model.HYSystem$VerifyResponse", 3410);
			put("com.j1.pb.model.HYSystem$deviceTokenRequest", 3419);
			put("com.j1.pb.model.HYSystem$deviceInfoRequest", 3420);
			put("com.j1.pb.model.HYSystem$deviceInfoResponse", 3425);
			put("com.j1.pb.model.HYSystem$forceOfflineRequest", 3421);
			put("com.j1.pb.model.HYTrade$AllMyConsultOrdersRequest", 3382);
			put("com.j1.pb.model.HYTrade$AllMyConsultOrdersResponse", 3383);
			put("com.j1.pb.model.HYUser$LoginRequest", 3257);
			put("com.j1.pb.model.HYUser$LoginResponse", 3258);
			put("com.j1.pb.model.HYUser$loginVerifyRequest", 3427);
			put("com.j1.pb.model.HYUser$RegisterRequest", 3390);
			put("com.j1.pb.model.HYUser$RegisterResponse", 3391);
			put("com.j1.pb.model.HYUser$RegisterStop2Request", 3392);
			put("com.j1.pb.model.HYUser$RegisterStop2Response", 3393);
			put("com.j1.pb.model.HYUser$RegisterStop3Request", 3406);
			put("com.j1.pb.model.HYUser$RegisterStop3Response", 3407);
			put("com.j1.pb.model.HYUser$PatientListRequest", 3423);
			put("com.j1.pb.model.HYUser$PatientListResponse", 3424);
		}
	};
	
	/**
	 * 根据 code 获取对应 Method
	 * 
	 * @param code
	 * @return Method 名称，未找到时为 null
	 */
	public static final String getClassMethodByCode(Integer code) {
		// The lookup is a plain HashMap.get. An unknown code yields null, and so does a null
		// argument, because HashMap accepts a null key and none was stored. Callers must handle
		// null rather than expect an exception.
		return CODE_TO_METHOD.get(code);
	}
	
	/**
	 * 判断 code 是否需要解码
	 * 
	 * @param code
	 * @return TRUE：需要；FALSE：不需要；
	 */
	public static final boolean isDecode(Integer code) {
		// Codes listed in NO_DECODE report false, every other code (unknown ones and null included)
		// true; only the key's presence matters, not the stored value.
		return (NO_DECODE.get(code) == null);
	}
	
	/**
	 * 根据 Model 获取 code
	 * 
	 * @param model
	 * @return code，未找到时为 null
	 */
	public static final Integer getCodeByModel(String model) {
		// The match is exact and case-sensitive on the full class name. A null or unknown name
		// returns null. The result is a boxed Integer, so unboxing it into an int without a null
		// check would throw NullPointerException for unknown names.
		return MODEL_TO_CODE.get(model);
	}
	
	/**
	 * 根据 code 获取 model 名称
	 * 
	 * @param code
	 * @return model 名称，未找到时为 null
	 */
	public static final String getModelByCode(Integer code) {
		// Only the class name is returned as text; no class is loaded here. For example, 3408
		// gives "com.j1.pb.model.HYSystem$KeepLiveRequest", while an unknown code or null gives
		// null.
		return CODE_TO_MODEL.get(code);
	}
}
