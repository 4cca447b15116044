package kd.bos.devportal.metamerge;

import java.util.List;

import kd.bos.metadata.devportal.AppMetadata;

/**
 * A check run when an app's metadata is merged: compares the new metadata with the old one (null when there is none)
 * and reports what it found as check items.
 */
public interface MergeCheck {

	/**
	 * Must accept a null oldAppMetadata, which stands for no earlier metadata.
	 */
	List<CheckItem> check(AppMetadata appMetadata, AppMetadata oldAppMetadata);
}
