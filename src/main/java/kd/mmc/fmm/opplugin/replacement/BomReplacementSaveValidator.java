package kd.mmc.fmm.opplugin.replacement;

import kd.mmc.fmm.business.replace.AbstractBomReplacementSaveValidator;

/**
 * 替代关系保存校验器
 */
public class BomReplacementSaveValidator extends AbstractBomReplacementSaveValidator {
}
