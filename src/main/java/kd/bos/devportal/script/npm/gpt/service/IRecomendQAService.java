/*
 * Turns a map of named string parameters into a list of recommendations.
 */
package kd.bos.devportal.script.npm.gpt.service;

import java.util.List;
import java.util.Map;

public interface IRecomendQAService {

    List<String> getRecomendQa(Map<String, String> context);
}
