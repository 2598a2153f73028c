/*
 * Base of the project validators: the subclasses bring their own checks.
 */
package kd.pmc.pmpd.validator.project;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 描述：项目校验器基类
 */
public abstract class ProjectValidator extends AbstractValidator {
}
