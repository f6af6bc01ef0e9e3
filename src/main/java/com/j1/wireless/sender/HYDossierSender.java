/*
 * Builds health-dossier protobuf requests, sends them through HYBusiness and senderService, and
 * handles each reply in an HYSenderCallBack. The requests load pages of ill history, load pages of
 * one ill's treatments, remove an ill, and add or update one. Paging sends the number of items
 * already held in the cache bean as the offset. Each non-empty page is appended to that bean and
 * then mirrored into a local SQL cache through the shared static sqlOperation. A nonzero status
 * copies the server message into the response entity and makes the callback return false, while an
 * empty page sets errNo to -2 with a "finished" message.
 */
package com.j1.wireless.sender;

import android.content.Context;

import com.j1.healthcare.doctor.business.SQLOperateImpl;
import com.j1.healthcare.doctor.utils.AppContextObject;
import com.j1.healthcare.doctor.utils.Constants;
import com.j1.pb.model.HYDossier;
import com.j1.pb.model.HYDossier.SingleIll;
import com.j1.pb.model.HYDossier.SingleTreatment;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.viewcache.HYAddIllCacheBean;
import com.j1.wireless.viewcache.HYDrugCacheBean;
import com.j1.wireless.viewcache.HYIllHistoryCacheBean;
import com.j1.wireless.viewcache.HYSingleIllDetailCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.j1.wireless.viewcache.HYViewCacheBean;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;

/**
 * 健康档案
 *
 */
public class HYDossierSender extends HYSender {
	/**
	 * Shared by every method here and created once when the class loads, so AppContextObject must
	 * be able to supply an application context by then.
	 */
	private static SQLOperateImpl sqlOperation;
	static {
		// Runs before appContext is read, because the database helper is built from that context.
		AppContextObject.shareInstance();
		Context appContext = AppContextObject.appContext;
		sqlOperation = new SQLOperateImpl(appContext);
	}

	/**
	 * 加载就诊记录列表(分页)
	 */
	public static HYSenderResultModel senderIllHistory(
			final HYIllHistoryCacheBean cacheBean, int userId) {
		HYDossier.IllHistoryRequest.Builder illHisBuilder = HYDossier.IllHistoryRequest
				.newBuilder();
		illHisBuilder.setUserId(userId);
		// The offset is the count of ills already loaded. With 20 items held, the next request
		// asks from offset 20, so the bean must keep its list between pages.
		illHisBuilder.setOffset(cacheBean.illList.size());

		HYDossier.IllHistoryRequest illHisRequest = illHisBuilder.build();
		HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(
				illHisRequest);
		HYSenderResultModel resultModel = createSenderRequestModel(entity);

		HYSenderCallBack callBack = new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				HYDossier.IllHistoryResponse illHisResponse = (HYDossier.IllHistoryResponse) task.responseEntity.entity;
				boolean flag = false;
				// A nonzero status is a server-side error: its message is shown under the "提示"
				// title and the callback returns false.
				if (illHisResponse.getStatus() != 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = illHisResponse.getMsg();
				} else {
					if (illHisResponse.getIllListCount() == 0) {
						// 提示没有了
						task.responseEntity.errorTitle = "提示";
						task.responseEntity.errorInfo = "数据已经加载完毕.";
						task.responseEntity.errNo = -2;
						// An empty reply still counts as success only on the very first page, and
						// then the cached dossier rows are cleared. On later pages an empty reply
						// returns false with errNo -2 and leaves the cache alone.
						if (cacheBean.illList.size() == 0) {
							flag = true;
							sqlOperation
									.delete(SQLOperateImpl.DELETE_DOSSIER_SQL);
						}
					} else {
						flag = true;
						// The whole accumulated list, not just this page, is handed to the cache
						// writer.
						cacheBean.illList.addAll(illHisResponse.getIllListList());
						saveIllHistoryToDb(cacheBean.illList);
					}
				}
				return flag;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}
		};
		senderService(resultModel, callBack, entity);
		return resultModel;
	}

	/**
	 * Replaces the cached ill rows by deleting them all and then inserting from the front of the
	 * list. The loop runs while i <= PAGE_SIZE, so at most PAGE_SIZE + 1 items are stored. With
	 * PAGE_SIZE 10 and 25 loaded ills, indices 0 to 10 are written. Each row holds the ill id, the
	 * session user's id from HYUserSessionCacheBean, and the protobuf bytes.
	 */
	private static void saveIllHistoryToDb(List<SingleIll> illList) {
		if (sqlOperation != null && illList != null) {
			sqlOperation.delete(SQLOperateImpl.DELETE_DOSSIER_SQL);
			for (int i = 0; i < illList.size()
					&& i <= Constants.PAGE_SIZE; i++) {
				SingleIll singleIll = illList.get(i);
				byte[] illByte = singleIll.toByteArray();

				Object[] objects = { singleIll.getId(),
						HYUserSessionCacheBean.shareInstance().user.getId(),
						illByte };

				sqlOperation.insert(SQLOperateImpl.INSERT_DOSSIER_SQL, objects);
			}
		} else {
			// Reached when the database helper or the list is null; nothing is deleted, so the
			// existing cache stays as it was.
			LogUtils.w("没有成功缓存all singleIll 数据");
		}
	}

	/**
	 * 移除已诊断记录
	 */
	public static HYSenderResultModel senderRemoveIllHis(
			HYViewCacheBean cacheBean, int caseId) {
		HYDossier.RemoveIllHistoryRequest.Builder reIllHisBuilder = HYDossier.RemoveIllHistoryRequest
				.newBuilder();
		// The same caseId is captured by the callback below and used to drop the matching local
		// row.
		reIllHisBuilder.setCaseId(caseId);
		HYDossier.RemoveIllHistoryRequest reIllHisRequest = reIllHisBuilder
				.build();
		HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(
				reIllHisRequest);
		HYSenderResultModel resultModel = createSenderRequestModel(entity);

		HYSenderCallBack callBack = new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				HYDossier.RemoveIllHistoryResponse response = (HYDossier.RemoveIllHistoryResponse) task.responseEntity.entity;
				boolean flag = false;
				if (response.getStatus() != 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = response.getMsg();
				} else {
					flag = true;
					// The local row is removed only after the server reports status 0, so a failed
					// call leaves the cached record in place.
					removeIllHistoryFromDb(caseId);
				}
				return flag;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}
		};
		senderService(resultModel, callBack, entity);
		return resultModel;
	}

	private static void removeIllHistoryFromDb(int caseId) {
		// Only positive ids are deleted; a zero or negative caseId just logs a warning.
		if (sqlOperation != null && caseId > 0) {
			sqlOperation.delete(SQLOperateImpl.DELETE_DOSSIER_WHERE_ID_SQL
					, new Object[] { caseId });
		} else {
			LogUtils.w("没有成功删除 数据");
		}
	}

	/**
	 * 加载就诊记录详情（分页）
	 */
	public static HYSenderResultModel senderSingleDetail(
			final HYSingleIllDetailCacheBean cacheBean, final int caseId) {
		HYDossier.SingleIllDetailRequest.Builder builder = HYDossier.SingleIllDetailRequest
				.newBuilder();
		builder.setCaseId(caseId);
		// Uses the same offset scheme as the ill list, counting the treatments already held in the
		// bean.
		builder.setOffset(cacheBean.singleTreatList.size());

		HYDossier.SingleIllDetailRequest request = builder.build();
		HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(
				request);
		HYSenderResultModel resultModel = createSenderRequestModel(entity);

		HYSenderCallBack callBack = new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				HYDossier.SingleIllDetailResponse response = (HYDossier.SingleIllDetailResponse) task.responseEntity.entity;

				boolean flag = false;

				if (response.getStatus() != 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = response.getMsg();
				} else {
					if (response.getTreatmentsCount() == 0) {
						// 提示没有了
						task.responseEntity.errorTitle = "提示";
						task.responseEntity.errorInfo = "数据已经加载完毕.";
						task.responseEntity.errNo = -2;

						// As with the ill list, an empty first page clears the cached treatments
						// and is reported as success.
						if (cacheBean.singleTreatList.size() == 0) {
							flag = true;
							sqlOperation
									.delete(SQLOperateImpl.DELETE_TREATMENT_SQL);
						}
					} else {
						flag = true;
						cacheBean.singleTreatList.addAll(response
								.getTreatmentsList());
						// caseId is passed along so each cached treatment row carries the id of
						// its ill.
						saveTreatmentToDb(cacheBean.singleTreatList, caseId);
					}
				}
				return flag;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}
		};
		senderService(resultModel, callBack, entity);
		return resultModel;
	}

	/**
	 * Works like saveIllHistoryToDb. It runs DELETE_TREATMENT_SQL with no arguments, then stores
	 * up to PAGE_SIZE + 1 treatments as rows of treatment id, caseId and serialized bytes.
	 */
	private static void saveTreatmentToDb(
			List<SingleTreatment> singleTreatList, int caseId) {
		if (sqlOperation != null && singleTreatList != null) {
			sqlOperation.delete(SQLOperateImpl.DELETE_TREATMENT_SQL);
			for (int i = 0; i < singleTreatList.size()
					&& i <= Constants.PAGE_SIZE; i++) {
				SingleTreatment singleTreatment = singleTreatList.get(i);

				byte[] treatmentByte = singleTreatment.toByteArray();
				Object[] objects = { singleTreatment.getId(), caseId,
						treatmentByte };

				sqlOperation
						.insert(SQLOperateImpl.INSERT_TREATMENT_SQL, objects);
			}
		} else {
			LogUtils.w("没有成功缓存 single treatment 数据");
		}
	}

	/**
	 * 添加疾病记录
	 */
	public static HYSenderResultModel senderAddIll(HYAddIllCacheBean cacheBean) {
		HYDossier.AddIllRequest.Builder builder = HYDossier.AddIllRequest
				.newBuilder();
		if (cacheBean != null) {
			// An instance is created because buildSingleIll and buildSingleTreat are instance methods.
			// A null cacheBean sends an AddIllRequest with neither ill nor treatment set.
			HYDossierSender sender = new HYDossierSender();
			HYDossier.SingleIll singleIll = sender.buildSingleIll(cacheBean);
			if (singleIll != null) {
				builder.setIll(singleIll);
			}

			HYDossier.SingleTreatment singleTreat = sender
					.buildSingleTreat(cacheBean);
			if (singleTreat != null) {
				builder.setTreatment(singleTreat);
			}
		}

		// The request may carry an ill, a treatment, both, or neither, depending on the bean.
		HYDossier.AddIllRequest request = builder.build();
		HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(
				request);
		HYSenderResultModel resultModel = createSenderRequestModel(entity);
		HYSenderCallBack callBack = new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				HYDossier.AddIllResponse response = (HYDossier.AddIllResponse) task.responseEntity.entity;

				boolean flag = false;

				// A successful add returns no data to the bean; only the status decides the
				// result.
				if (response.getStatus() != 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = response.getMsg();
				} else {
					flag = true;
				}
				return flag;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}
		};
		senderService(resultModel, callBack, entity);
		return resultModel;
	}
	
	/**
	 * 更新疾病记录
	 */
	public static HYSenderResultModel senderUpdateIll(HYDossier.SingleIll singleIll) {
		// Update reuses the AddIllRequest message and sets only the ill field, never a treatment.
		// A null singleIll sends a request with no ill at all.
		HYDossier.AddIllRequest.Builder builder = HYDossier.AddIllRequest
				.newBuilder();
		if (singleIll != null) {
			if (singleIll != null) {
				builder.setIll(singleIll);
			}
		}

		HYDossier.AddIllRequest request = builder.build();
		HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(
				request);
		HYSenderResultModel resultModel = createSenderRequestModel(entity);
		HYSenderCallBack callBack = new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				// Handled exactly like the add reply: status 0 is success, anything else shows the
				// server message.
				HYDossier.AddIllResponse response = (HYDossier.AddIllResponse) task.responseEntity.entity;

				boolean flag = false;

				if (response.getStatus() != 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = response.getMsg();
				} else {
					flag = true;
				}
				return flag;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}
		};
		senderService(resultModel, callBack, entity);
		return resultModel;
	}

	/**
	 * Only null counts as missing, so an empty string is still copied into the message.
	 */
	private boolean isNull(String info) {
		if (info == null) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the treatment part of an add request, copying each text field only when it is
	 * non-null so unset fields stay absent from the message.
	 */
	private SingleTreatment buildSingleTreat(HYAddIllCacheBean cacheBean) {
		SingleTreatment.Builder treatBuilder = SingleTreatment.newBuilder();
		if (!isNull(cacheBean.description)) {
			treatBuilder.setDescription(cacheBean.description);
		}

		if (!isNull(cacheBean.imgUrl)) {
			treatBuilder.setImages(cacheBean.imgUrl);
		}

		// Drugs are inserted at their own position in drugList, which keeps the order: a list of
		// two drugs gives entries at indices 0 and 1. Every drug gets an entry even when all its
		// fields are null, in which case the Drug is empty.
		if (cacheBean.drugList != null && cacheBean.drugList.size() != 0) {
			for (int i = 0; i < cacheBean.drugList.size(); i++) {
				HYDrugCacheBean drugCacheBean = cacheBean.drugList.get(i);
				HYDossier.Drug.Builder drugBuilder = HYDossier.Drug
						.newBuilder();
				if (!isNull(drugCacheBean.drugAmount)) {
					drugBuilder.setAmount(drugCacheBean.drugAmount);
				}
				if (!isNull(drugCacheBean.imgUrl)) {
					drugBuilder.setImageUrl(drugCacheBean.imgUrl);
				}
				if (!isNull(drugCacheBean.drugName)) {
					drugBuilder.setName(drugCacheBean.drugName);
				}
				if (!isNull(drugCacheBean.drugPrice)) {
					drugBuilder.setPrice(drugCacheBean.drugPrice);
				}

				if (drugBuilder != null) {
					treatBuilder.addDrugList(i, drugBuilder.build());
				}
			}
		}

		if (!isNull(cacheBean.startDate)) {
			treatBuilder.setBeginDate(cacheBean.startDate);
		}

		if (!isNull(cacheBean.hospital)) {
			treatBuilder.setHospital(cacheBean.hospital);
		}

		if (!isNull(cacheBean.department)) {
			treatBuilder.setDepartment(cacheBean.department);
		}

		if (!isNull(cacheBean.illType)) {
			treatBuilder.setIllType(cacheBean.illType);
		}

		if (!isNull(cacheBean.doctor)) {
			treatBuilder.setDoctor(cacheBean.doctor);
		}

		// -1 marks an unset id, so a new treatment is sent without one. Any other value, including
		// 0, is sent as the id.
		if (cacheBean.treatId != -1) {
			treatBuilder.setId(cacheBean.treatId);
		}
		return treatBuilder.build();
	}

	/**
	 * Builds the ill part from the same bean. It shares startDate, department, illType, hospital,
	 * doctor and description with the treatment, and adds endDate, realname, gender, illness and
	 * age.
	 */
	private SingleIll buildSingleIll(HYAddIllCacheBean cacheBean) {
		SingleIll.Builder illBuilder = SingleIll.newBuilder();

		if (!isNull(cacheBean.startDate)) {
			illBuilder.setStartDate(cacheBean.startDate);
		}

		if (!isNull(cacheBean.department)) {
			illBuilder.setDepartment(cacheBean.department);
		}

		if (!isNull(cacheBean.illType)) {
			illBuilder.setIllType(cacheBean.illType);
		}

		if (!isNull(cacheBean.hospital)) {
			illBuilder.setHospital(cacheBean.hospital);
		}

		if (!isNull(cacheBean.doctor)) {
			illBuilder.setDoctor(cacheBean.doctor);
		}

		if (!isNull(cacheBean.description)) {
			illBuilder.setDescription(cacheBean.description);
		}

		if (!isNull(cacheBean.endDate)) {
			illBuilder.setEndDate(cacheBean.endDate);
		}

		if (!isNull(cacheBean.realname)) {
			illBuilder.setRealname(cacheBean.realname);
		}

		if (!isNull(cacheBean.sex)) {
			// The bean's sex field fills the message's gender field.
			illBuilder.setGender(cacheBean.sex);
		}

		if (!isNull(cacheBean.illness)) {
			illBuilder.setIllness(cacheBean.illness);
		}

		// Both age and illId use -1 for "not set". For example, age -1 leaves the field out, while
		// age 0 is sent as 0.
		if (cacheBean.age != -1) {
			illBuilder.setAge(cacheBean.age);
		}
		if (cacheBean.illId != -1) {
			illBuilder.setId(cacheBean.illId);
		}
		return illBuilder.build();
	}
}
