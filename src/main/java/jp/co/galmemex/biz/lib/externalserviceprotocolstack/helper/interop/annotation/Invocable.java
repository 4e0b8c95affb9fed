package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that clients may call by its name through an ExternalServiceStub.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Invocable {

    /**
     * The thread that runs the method.
     */
    InvokingThread thread() default InvokingThread.Worker;
}
