/*
 * Drives the pay-detail steps of payroll calculation tasks from the task list: generating pay
 * details, deleting them and viewing them. The base list class supplies the selected operation and
 * the task context, and this class decides which operations it offers and checks permissions. In
 * beforeDoOperation it vets each task, cancelling retro tasks, tasks whose after-calculation
 * scheme is not the common one and, for generation, tasks whose calculation rule has no pay-out
 * item. Generation then runs on a thread pool and publishes each task's calculation persons as
 * batched messages. Viewing opens the pay detail list filtered by the selected tasks' numbers and
 * payroll dates.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.business.mq.BatchPayDetailPublisher;
import kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 薪酬核算-核算任务
 */
public class CalPayRollTaskPayList extends AbstractCalPayRollTaskList {

	/**
	 * Used only to record a failed date parse in getPayRollDateMap.
	 */
	private static final Log logger = LogFactory.getLog(CalPayRollTaskPayList.class);
	   	
    /**
     * Limits the operations this list offers to generating, viewing and deleting pay details, in
     * that order.
     */
    @Override
	protected List<CalPersonOperationEnum> operationKey() {
		List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
		calPersonOperationEnums.add(CalPersonOperationEnum.OP_CREATEPAY);
		calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEWPAYDETAIL);
		calPersonOperationEnums.add(CalPersonOperationEnum.OP_DELDETAIL);
		return calPersonOperationEnums;
	}

	/**
	 * Generating and deleting require the current user's permission on the hsas_calperson entity
	 * for the operation's permission item; viewing is always allowed here.
	 */
	@Override
	protected boolean hasPerm(CalPersonOperationEnum calPersonOperationEnum) {
		switch (calPersonOperationEnum) {
		case OP_CREATEPAY:
		case OP_DELDETAIL:
			return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X", "hsas_calperson", calPersonOperationEnum.getPermission());
		default:
			return true;
		}
	}
   
    /**
     * Viewing only opens a list, so it is the one operation that reports false; generation and
     * deletion report true.
     */
    @Override
	protected boolean operationMutex() {
		switch (calPersonOperationEnum) {
		case OP_VIEWPAYDETAIL:

			return false;
		default:
			return true;
		}
	}
	
	@Override
	protected void execute() {
		switch (calPersonOperationEnum) {
		// Generation and deletion go through the base operation flow with the invokeOperation
		// page-cache flag set to true; viewing opens the pay detail list straight away.
		case OP_CREATEPAY:
		case OP_DELDETAIL:
			this.getPageCache().put("invokeOperation", "true");
			super.doOperation();
			break;
		case OP_VIEWPAYDETAIL:
			openPayDetailList();
			break;
		default:
			break;
		}
	}

	/**
	 调用的操作方法
	 */
	@Override
	protected void invokeOperation() {
		switch (calPersonOperationEnum) {
			case OP_CREATEPAY:
				// Generation runs asynchronously on the payroll task pool, so the user action
				// returns before any message is published; every message from this run carries the
				// context's trace id as batchId.
				SWCThreadPoolFactory.getPayrolltaskOpThreadpool().execute(() -> {

					// 获取traceId
                    String batchId=calPayRollTaskContext.getTraceId();
					//核算任务列表
					for(CalPayRollTask validData:calPayRollTaskContext.getValidDatas()){
						DynamicObject[] calPersonDynamicObjects = queryCalPersons("id", validData);
						// A task with no calculation persons publishes nothing, so its create-pay
						// lock on the task is released here instead.
						if (calPersonDynamicObjects == null || calPersonDynamicObjects.length <= 0) {
							// 释放锁
							PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(validData.getCalPayRollTaskId()), CalPersonOperationEnum.OP_CREATEPAY.getOperationKey());
						} else {
							List<Long> calPersons = new ArrayList<>(calPersonDynamicObjects.length);
							for (DynamicObject calPersonDynamicObject : calPersonDynamicObjects) {
								calPersons.add(calPersonDynamicObject.getLong("id"));
							}
							// Publish in batches of at most 20,000 persons
							List<List<Long>> split = SWCListUtils.split(calPersons, 20000);
							Long calPayRollTaskId = validData.getCalPayRollTaskId();
							// Each chunk becomes one message, so 45,000 persons give three
							// messages of 20,000, 20,000 and 5,000 ids, all with the same task id
							// and batch id.
							split.forEach(calPersonList -> {
								Map<String, Object> param = new HashMap<>(16);
								param.put("calPersonList", calPersonList);
								param.put("calPayRollTaskId", calPayRollTaskId);
								param.put("batchId", batchId);
								param.put("createPayDetailType", CreatePayDetailType.NORMAL);
								param.put("entityName","hsas_calpayrolltask");
								BatchPayDetailPublisher.publishBatchPayDetailMsg(param);
							});
						}
					} });
				break;
			default:
				// Deletion and any other operation use the base class's invocation.
				super.doInvokeOperation();
				break;
		}
	}


	@Override
	protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
		Long taskId = calPayRollTask.getCalPayRollTaskId();
		// The retro and scheme checks only run for a positive task id.
		if(taskId != null && taskId > 0){
			SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
			// 获取核算场景核算后操作为 发放及工资条
			DynamicObject schemeAfterCalObj = sceneService.getAfterCalObjByTask(taskId);
			switch(calPersonOperationEnum){
				case OP_CREATEPAY:
				case OP_DELDETAIL:
				case OP_VIEWPAYDETAIL :
					// 核算结果发放
					RetroCalService retroCalService = new RetroCalService();
					//回溯任务不可进行该操作
					boolean retroType = retroCalService.checkTaskIsRetroType(taskId);
					// A retro task is cancelled with a tip and the method returns at once, so the
					// scheme check and the pay-out check below are skipped for it.
					if(retroType){
						calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
						getView().showTipNotification(ResManager.loadKDString("该核算任务为回溯任务，不可进行{0}操作。", "CalPayRollTaskApproveBillList_7",
								"swc-hsas-formplugin", new Object[]{calPersonOperationEnum.getOperationName()}));
						return;
					}

					// A task with no after-calculation scheme passes; one whose scheme id differs
					// from the common scheme id is cancelled with an error message.
					if(schemeAfterCalObj != null){
						Long schemeAfterCalId = schemeAfterCalObj.getLong("id");
						//核算后处理类型只能为薪资发放或为空
						if(SWCPayRollSceneConstant.COMMON_SCHEME_ID.compareTo(schemeAfterCalId) != 0){
							calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
							// 该核算任务的核算后处理类型为非薪资发放，不支持进行发放及工资条相关操作。
							calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager.loadKDString("该核算任务的核算后处理类型为非薪资发放，不支持进行发放及工资条相关操作。",
									"CalPayrollTaskSalarySlipList_9", "swc-hsas-formplugin",
									new Object[]{schemeAfterCalObj.getString("number")}));
						}
					}
					break;
				default:
					break;
			}

		}
		switch(calPersonOperationEnum){
			// Generation also needs at least one pay-out item in the task's calculation rule. If
			// one exists, the task id is passed on as the string operation parameter caltaskid;
			// otherwise the task is marked invalid and cancelled.
			case OP_CREATEPAY:
				//生成明细前校验，记录有无实发项目的校验，若无实发项目，则先提示用户
				String calTaskId = calPayRollTask.getCalPayRollTaskId().toString();
				if(!hasPayOutItem(Long.valueOf(calTaskId))){
					calPayRollTask.setValidatorResult(false);
					calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager.loadKDString("当前计算规则下无实发项目，无法生成明细。",
							"HSASCalTableListPayPlugin_25", "swc-hsas-formplugin",new Object[0]));
					calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
				}else{
					calPayRollTask.getOperationParam().put("caltaskid",calTaskId);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 判断核算任务的计算规则中是否存在实发项目。
	 * @param calTaskId 核算任务ID
	 * @return 存在实发项目时返回true
	 */
	private boolean hasPayOutItem(Long calTaskId) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
		// Reads the entries of the task's calculation rule version and stops at the first one
		// flagged as a pay-out item; an empty entry collection gives false.
		String selectProperties = "calrulev.calruleitementry.ispayoutitem";
		DynamicObject taskInfo=helper.queryOne(selectProperties, calTaskId);
		DynamicObjectCollection ent = taskInfo.getDynamicObjectCollection("calrulev.calruleitementry");
		for (DynamicObject dynamicObject : ent) {
			boolean ispayoutitem = dynamicObject.getBoolean("ispayoutitem");
			if(ispayoutitem){
				return true;
			}
		}
		return false;
	}

	/**
	 * 打开发放明细
	 */
	private void openPayDetailList(){
		// Collects the numbers of all valid selected tasks and widens one date range to cover
		// their payroll dates; with no valid task it shows an error instead of opening the list.
		List<CalPayRollTask> validDatas=calPayRollTaskContext.getValidDatas();
		List<String> defaultTaskNumbers=new ArrayList<>(10);
		Date beginDate=null;
		Date endPeriod=null;
		for(CalPayRollTask calPayRollTask:validDatas){
          //获取核算中所选单据的时间区间，将其作为查询条件
			beginDate=compareAndSetStartPeriod(beginDate,calPayRollTask.getPayrollDate());
			endPeriod=compareAndSetEndPeriod(endPeriod,calPayRollTask.getPayrollDate());
			String defaultTaskNumber = calPayRollTask.getNumber();
			defaultTaskNumbers.add(defaultTaskNumber);
		}
		if(defaultTaskNumbers.size()>0){
		  showPayDetail(defaultTaskNumbers,beginDate,endPeriod);
		}else{
			String msg = ResManager.loadKDString("所选核算任务未生成发放明细，无对应可查询数据。", "HSASCalTableListPayPlugin_5", "swc-hsas-formplugin", new Object[0]);
			getView().showErrorNotification(msg);
		}
	}

	/**
	 * 打开发放明细列表
	 * @param defaultTaskNumbers 单据编码集合
	 * @param beginDate 开始日期
	 * @param endPeriod 结束日期
	 */
	private void showPayDetail(List<String> defaultTaskNumbers,Date beginDate,Date endPeriod){
		ListShowParameter show = new ListShowParameter();
		show.setBillFormId("hsas_paydetail");
		// Opens the pay detail list in a new main tab, passing the task numbers and
		// abandonedstatus 0 as custom parameters for the list to filter on.
		show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		show.setCustomParam("defaultTaskNumbers", defaultTaskNumbers);
		show.setCustomParam("abandonedstatus","0");
		// Dates are passed only when one was found. A single shared payroll date is widened to its
		// whole month, while differing dates pass as the exact earliest and latest days.
		if(beginDate!=null){
			if(beginDate.equals(endPeriod)){
				HashMap<String, String> payRollDateMap=getPayRollDateMap(SWCDateTimeUtils.format(beginDate,"yyyy-MM-dd"));
				show.setCustomParam("beginDate",payRollDateMap.get("beginDate"));
				show.setCustomParam("endDate",payRollDateMap.get("endDate"));
			}else{
				show.setCustomParam("beginDate",SWCDateTimeUtils.format(beginDate,"yyyy-MM-dd"));
				show.setCustomParam("endDate",SWCDateTimeUtils.format(endPeriod,"yyyy-MM-dd"));
			}
		}
		this.getView().showForm(show);
	}

	/**
	 * 当日期相同时，返回一个月的日期范围
	 * @param payRollDateStr
	 * @return
	 */
	private HashMap<String, String> getPayRollDateMap(String payRollDateStr) {
		// Turns a yyyy-MM-dd string into the first and last day of its month by parsing it with
		// the yyyy-MM pattern, adding one month and stepping back a day, so a 30-day month gives
		// day 1 to day 30. On a parse error the map stays empty, so both date parameters become
		// null.
		HashMap<String , String> map = new HashMap<>(16);
		Date date = null;
		try {
			date = SWCDateTimeUtils.parseDate(payRollDateStr, "yyyy-MM");
			// 得到下个月的
			Date beginDate = SWCDateTimeUtils.addMonth(date, 1);
			// 获取"yyyy-MM-dd"格式的当月初时间
			String beginFormat = SWCDateTimeUtils.format(date, "yyyy-MM-dd");
			Date endDate = SWCDateTimeUtils.addDay(beginDate, -1L);
			// 获取下个月初的前一天，也代表这个月的末期，即"yyyy-MM-dd"格式
			String endFormat = SWCDateTimeUtils.format(endDate, "yyyy-MM-dd");
			map.put("beginDate",beginFormat);
			map.put("endDate",endFormat);
		} catch (ParseException e) {
			logger.error("date error", e);
		}
		return map;
	}

	/**
	 * 设置明细查询开始时间
	 * @param beginDate
	 * @param belongPeriod
	 * @return
	 */
	private Date compareAndSetStartPeriod(Date beginDate,Date belongPeriod){
		// Keeps the earliest date: a null accumulator takes the first value, and later values
		// replace it only when earlier, so dates in months 3, 1 and 2 leave month 1.
		if(beginDate==null){
			beginDate = belongPeriod;
		}else if(belongPeriod.before(beginDate)){
			beginDate = belongPeriod;
		}
		return beginDate;
	}

	/**
	 * 设置明细查询结束时间
	 * @param endPeriod
	 * @param belongPeriod
	 * @return
	 */
	private Date compareAndSetEndPeriod(Date endPeriod,Date belongPeriod){
		// Mirror of compareAndSetStartPeriod that keeps the latest date, so dates in months 3, 1
		// and 2 leave month 3.
		if(endPeriod==null){
			endPeriod = belongPeriod;
		}else if(belongPeriod.after(endPeriod)){
			endPeriod = belongPeriod;
		}
		return endPeriod;
	}

	/**
	 * 判断已挂起的核算任务，是否存在已发放的明细数据
	 * @param onHoldDatasMap
	 * @return 是：表示存在已发放的明细数据，否：表示不存在已发放的明细数据
	 */
	private boolean confirmAbandonPayDetails(Map<Long, String> onHoldDatasMap) {
		// Returns true as soon as any pay detail exists whose calpersonid is among the map's keys;
		// the map's values are not read.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
		QFilter qFilter = new QFilter("calpersonid", "in", onHoldDatasMap.keySet());
		DynamicObject[] payDetailsObjs = helper.query("id,calpersonid", new QFilter[]{qFilter});
		if(null !=payDetailsObjs && payDetailsObjs.length>0){
			return true;
		}
		return false;
	}
}
