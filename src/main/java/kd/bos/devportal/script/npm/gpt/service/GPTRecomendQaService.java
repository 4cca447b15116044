/*
 * A service that can name a different class for certain actions.
 */
package kd.bos.devportal.script.npm.gpt.service;

/**
 对于不同的问答使用不同的答案推荐，实现类中要明确定义答案推荐的 qa列表
 */
public interface GPTRecomendQaService  extends GPTService{

    boolean isRecomendQa(String action);

    Class recomendQaClass();
}
