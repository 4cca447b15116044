package kd.bos.devportal.bizobjext.imports;

/**
 * Constants of the import plug-in (it names none of its own yet).
 */
public interface BizObjImportPluginConstant {
}
