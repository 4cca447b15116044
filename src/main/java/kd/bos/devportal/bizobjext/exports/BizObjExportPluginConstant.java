package kd.bos.devportal.bizobjext.exports;

/**
 * Constants of the export plug-in (it names none of its own yet).
 */
public interface BizObjExportPluginConstant {
}
