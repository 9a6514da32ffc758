package kd.swc.hsas.common.dto.calitem;

/**
 * 累计项目结果：项目为累计器。
 */
public class AccItemResultDTO extends BaseItemResultDTO {
}
