/*
 * Sends user-account requests (login, SMS code request, SMS code check, password setting) and
 * registers handlers for server-pushed force-offline and verify messages. Each send method builds
 * a protobuf request and turns it into a request entity through HYBusiness. It wraps that entity
 * in a result model and passes both, with a callback, to senderService, then returns the model to
 * the caller. Every callback treats status 0 as success. For any other status it copies the server
 * message into the response's error fields and returns false. Successful login and password
 * setting store the user and token on the session bean and also write them to the local database.
 */
package com.j1.wireless.sender;

import android.content.Context;

import com.j1.healthcare.doctor.business.SQLOperateImpl;
import com.j1.healthcare.doctor.utils.AppContextObject;
import com.j1.pb.model.HYSystem;
import com.j1.pb.model.HYUser;
import com.j1.util.MD5Utils;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYBusinessController;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.j1.wireless.viewcache.HYViewCacheBean;
import com.lidroid.xutils.util.LogUtils;

public class HYUserSender extends HYSender {
    /**
     * Sent as the user type in the SMS-code request and the password-setting request.
     */
    private final static String REGISTER_USER_TYPE = "doctor";
    
    /**
     * Built once when the class loads; saveUserAndTokenToDb writes nothing while it is null.
     */
    private static SQLOperateImpl sqlOperation = null;
    static {
        // Called before appContext is read, and the context read here is what the database helper
        // is built from.
        AppContextObject.shareInstance();
        Context context = AppContextObject.appContext;
        sqlOperation = new SQLOperateImpl(context);
    }
    
    
    public HYUserSender() {
    }


    /**
     * Sends mobile and password exactly as passed in. The callback from getLoginCallback keeps
     * cacheBean, so the outcome shows both in the returned model and in the session bean.
     */
    public static HYSenderResultModel sendLogin(final HYUserSessionCacheBean cacheBean, final String mobile, final String password) {
        HYUser.LoginRequest.Builder reqBuilder = HYUser.LoginRequest.newBuilder();
        
        reqBuilder.setMobile(mobile);
        reqBuilder.setPassword(password);
        HYUser.LoginRequest loginPktRequest = reqBuilder.build();
        
        HYRequestEntity reqEntity = HYBusiness.shareInstance().executeRequest(loginPktRequest);
        
        HYSenderResultModel mResultModel = createSenderRequestModel(reqEntity);
        
        HYSenderCallBack callBack = HYUserSender.getLoginCallback(cacheBean);
        HYUserSender.senderService(mResultModel, callBack, reqEntity);
        return mResultModel;
    }
    
    
    public static HYUserSender onLoginWithCacheBean(HYViewCacheBean cacheBean, HYReceiveCallback cb) {
        return new HYUserSender();
    }
    
    private void onLogin(HYViewCacheBean cacheBean) {
        
    }
    
    
    /**
     * 获得短信验证码：提交手机号，由服务端发送验证码给用户
     */
    public static HYSenderResultModel getSMSCode(final HYViewCacheBean cacheBean, String telNumber) {
        // Reuses the register request with only mobile and user type set; the status in the
        // RegisterResponse decides success.
        HYUser.RegisterRequest.Builder reqBuilder = HYUser.RegisterRequest.newBuilder();
        
        reqBuilder.setMobile(telNumber);
        reqBuilder.setUserType(REGISTER_USER_TYPE);
        
        HYUser.RegisterRequest getSMSCodeRequest = reqBuilder.build();
        HYRequestEntity reqEntity = HYBusiness.shareInstance().executeRequest(getSMSCodeRequest);
        
        HYSenderResultModel mResultModel = createSenderRequestModel(reqEntity);
        
        HYSenderCallBack callBack = new HYSenderCallBack() {
            @Override
            public boolean senderSuccess(HYReceiveTask receiveTask) {
                HYUser.RegisterResponse respEntity = (HYUser.RegisterResponse)receiveTask.responseEntity.entity;
                final int status = respEntity.getStatus();
                
                // A nonzero status is a refusal from the server: its message goes into errorInfo
                // under a fixed title, and false marks the send as failed; cacheBean is not
                // touched in this flow.
                if (status != 0) {
                    receiveTask.responseEntity.errorTitle = "提示";
                    receiveTask.responseEntity.errorInfo = respEntity.getMsg();
                    return false;
                }
                return true;
            }
            
            @Override
            public boolean senderFailure(HYReceiveTask receiveTask) {
                // Transport failures are passed on with no error text added here.
                return false;
            }
        };
        HYUserSender.senderService(mResultModel, callBack, reqEntity);
        return mResultModel;
    }
    
    /**
     * 验证短信验证码：提交手机号和验证码
     */
    public static HYSenderResultModel getUserNameByMmsCode(final HYViewCacheBean cacheBean, 
                                        String telNumber, String smsCode) {
        // Second registration step: carries the mobile and the code the user entered, and uses the
        // same status check as the SMS request.
        HYUser.RegisterStop2Request.Builder reqBuilder = HYUser.RegisterStop2Request.newBuilder();
        
        reqBuilder.setMobile(telNumber);
        reqBuilder.setVerifyCode(smsCode);
        
        HYUser.RegisterStop2Request verifyCodeRequest = reqBuilder.build();
        HYRequestEntity reqEntity = HYBusiness.shareInstance().executeRequest(verifyCodeRequest);
        
        HYSenderResultModel mResultModel = createSenderRequestModel(reqEntity);
        
        HYSenderCallBack callBack = new HYSenderCallBack() {
            @Override
            public boolean senderSuccess(HYReceiveTask receiveTask) {
                HYUser.RegisterStop2Response respEntity = (HYUser.RegisterStop2Response)receiveTask.responseEntity.entity;
                final int status = respEntity.getStatus();
                
                if (status != 0) {
                    receiveTask.responseEntity.errorTitle = "提示";
                    receiveTask.responseEntity.errorInfo = respEntity.getMsg();
                    return false;
                }
                return true;
            }
            
            @Override
            public boolean senderFailure(HYReceiveTask receiveTask) {
                return false;
            }
        };
        HYUserSender.senderService(mResultModel, callBack, reqEntity);
        return mResultModel;
    }
    
    
    /**
     * 设置密码：向服务端传用户手机号和密码（MD5），成功后保存返回的用户信息和token
     */
    public static HYSenderResultModel setPassword(final HYUserSessionCacheBean cacheBean, String telNumber, String pwd) {
        HYUser.RegisterStop3Request.Builder reqBuilder = HYUser.RegisterStop3Request.newBuilder();
        
        reqBuilder.setMobile(telNumber);
        reqBuilder.setUserType(REGISTER_USER_TYPE);
        // A null pwd leaves the password field unset; any non-null value is sent as its MD5
        // digest, never as given.
        if (pwd != null) {
            reqBuilder.setPassword(MD5Utils.Md5(pwd));
        }
        
        HYUser.RegisterStop3Request setPasswordRequest = reqBuilder.build();
        HYRequestEntity reqEntity = HYBusiness.shareInstance().executeRequest(setPasswordRequest);
        
        HYSenderResultModel mResultModel = createSenderRequestModel(reqEntity);
        
        HYSenderCallBack callBack = new HYSenderCallBack() {
            @Override
            public boolean senderSuccess(HYReceiveTask receiveTask) {
                HYUser.RegisterStop3Response respEntity = (HYUser.RegisterStop3Response)receiveTask.responseEntity.entity;
                final int status = respEntity.getStatus();
                
                if (status != 0) {
                    receiveTask.responseEntity.errorTitle = "提示";
                    receiveTask.responseEntity.errorInfo = respEntity.getMsg();
                    return false;
                }
                
                
                // The session bean is updated before persisting, so the in-memory session holds
                // the new user and token even if the database write is skipped.
                cacheBean.user = respEntity.getUser();
                cacheBean.token = respEntity.getToken();
                saveUserAndTokenToDb(cacheBean.user, cacheBean.token);
                
                return true;
            }
            
            @Override
            public boolean senderFailure(HYReceiveTask receiveTask) {
                return false;
            }
        };
        HYUserSender.senderService(mResultModel, callBack, reqEntity);
        return mResultModel;
    }
    
    
    /**
     * Used by sendLogin. The returned callback captures cacheBean so it can fill or clear the
     * session when the login response arrives.
     */
    private static HYSenderCallBack getLoginCallback(final HYUserSessionCacheBean cacheBean) {
        return new HYSenderCallBack() {
            @Override
            public boolean senderSuccess(HYReceiveTask receiveTask) {
                HYUser.LoginResponse respEntity = (HYUser.LoginResponse)receiveTask.responseEntity.entity;
                final int status = respEntity.getStatus();
                
                // Every nonzero status logs the session out after the error fields are filled;
                // status -9 also disconnects the keep-alive connection before that logout.
                if (status != 0) {
                    receiveTask.responseEntity.errorTitle = "提示";
                    receiveTask.responseEntity.errorInfo = respEntity.getMsg();
                    
                    if (status == -9) {
                        HYKeepAliveManager.shareInstance().disconnect();
                    }
                    cacheBean.logout();
                    return false;
                }
                
                cacheBean.user = respEntity.getUser();
                LogUtils.d("new token: updating");
                cacheBean.token = respEntity.getToken();
                LogUtils.d("new token: updated");
                
                // Persisted only after both fields are set on cacheBean, using the values just
                // stored there.
                saveUserAndTokenToDb(cacheBean.user, cacheBean.token);
                
                
                return true;
            }
            
            @Override
            public boolean senderFailure(HYReceiveTask receiveTask) {
                return false;
            }
        };
    }
    
    /**
     * Replaces the cached login by running DELETE_USERS_SQL and then inserting the user id, the
     * user's protobuf bytes and the token as one row. If the helper, user or token is null,
     * neither statement runs and only a warning is logged, so the row written earlier stays in
     * place.
     */
    private static void saveUserAndTokenToDb(HYUser.User user, String tokenString) {
        if (sqlOperation != null && user != null && tokenString != null) {
            sqlOperation.delete(SQLOperateImpl.DELETE_USERS_SQL);
            byte[] userByte = user.toByteArray();
            Object[] args = {user.getId(), userByte, tokenString};
            sqlOperation.insert(SQLOperateImpl.INSERT_USER_SQL, args);
        } else {
            LogUtils.w("没有成功缓存user token数据");
        }
        
    }
    
    
    
    /**
     * Sends nothing. It registers a listener for server-pushed forceOfflineRequest messages, and
     * the returned model is the one registered with HYBusinessController.
     */
    public static HYReceiveResultModel onForceLogout(final HYUserSessionCacheBean cacheBean) {
        HYReceiveResultModel mResultModel = new HYReceiveResultModel(HYSystem.forceOfflineRequest.class);
        HYBusinessController.shareInstance().addReceiveWithResultModel(mResultModel, new HYSenderCallBack() {
            @Override
            public boolean senderSuccess(HYReceiveTask receiveTask) {
                HYSystem.forceOfflineRequest offlineRequest = (HYSystem.forceOfflineRequest)receiveTask.responseEntity.entity;
                // The server message becomes errorInfo, but true is returned, so the push counts
                // as handled, not as an error.
                receiveTask.responseEntity.errorInfo = offlineRequest.getMsg();
                // Logs out the given bean and drops the keep-alive connection. It then clears
                // deviceToken on the shared session bean before logging that bean out as well.
                cacheBean.logout();

                HYKeepAliveManager.shareInstance().disconnect();

                // 清除设备标识
                HYUserSessionCacheBean.shareInstance().deviceToken = null;
                HYUserSessionCacheBean.shareInstance().logout();
                return true;
            }

            @Override
            public boolean senderFailure(HYReceiveTask receiveTask) {
                return false;
            }
        });
        return mResultModel;
    }
    
    
    
    /**
     * Registers a listener for VerifyResponse pushes. It acts only on the shared session bean,
     * never on a bean supplied by the caller.
     */
    public static HYReceiveResultModel onVerifyUser() {
        HYReceiveResultModel mResultModel = new HYReceiveResultModel(HYSystem.VerifyResponse.class);
        HYBusinessController.shareInstance().addReceiveWithResultModel(mResultModel, new HYSenderCallBack() {
            @Override
            public boolean senderSuccess(HYReceiveTask receiveTask) {
                HYSystem.VerifyResponse response = (HYSystem.VerifyResponse)receiveTask.responseEntity.entity;
                if(response.getStatus() != 0) {//验证失败
                    // The keep-alive connection is dropped before the logout, and false reports
                    // the verification as failed.
                    HYKeepAliveManager.shareInstance().disconnect();
                    HYUserSessionCacheBean.shareInstance().logout();
                    return false;
                }
                //成功的话则把设备标识设置进去
                HYUserSessionCacheBean.shareInstance().deviceToken = response.getToken();
                return true;
            }

            @Override
            public boolean senderFailure(HYReceiveTask receiveTask) {
                return false;
            }
        });
        return mResultModel;
    }
    
}
