/*
 * Common contract for the assistant's GPT services. Every method defaults to returning null, so an
 * implementation overrides only what it uses; AbstractGPTService supplies both invoke methods.
 */
package kd.bos.devportal.script.npm.gpt.service;

import kd.bos.devportal.script.npm.gpt.process.GPTParam;
import kd.bos.devportal.script.npm.gpt.process.GPTResult;
import kd.bos.devportal.script.npm.gpt.process.GPTResultAsny;

public interface GPTService {

    default GPTResult invokeAI(GPTParam gptParam) {
        return null;
    }

    default GPTResultAsny invokeAsynAI(GPTParam gptParam) {
        return null;
    }

    default Class getTool() {
        return null;
    }

    default String getModel() {
        return null;
    }
}
