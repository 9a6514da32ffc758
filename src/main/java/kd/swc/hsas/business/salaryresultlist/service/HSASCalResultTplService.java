package kd.swc.hsas.business.salaryresultlist.service;

/**
 * 核算结果模板服务：导出时随导出参数一起传递。
 */
public class HSASCalResultTplService {
}
