/*
 * Describes one region's update state, as returned by the native info calls in NdsIuInterface: its
 * identity and name, installed and target versions, package details, update type, binding flag and
 * latest progress. Apart from the two spelling getters, every accessor reads or writes its field
 * directly. Those two derive romanized keys from the region name on first use and cache them, so
 * the name should be set before they are first called.
 */
package com.priratia.vwentrynaviapp.core.jni;

import com.priratia.svwentrynaviapp.log.PinyinConverter;

public class Mu_UrUpdateInfo {

    private int urId;                    // production region ID
    private String urName;               // name of production region
    private String spell = null;
    private String firstSpell= null;
    private boolean isCollected=false;
    private int version;                 // current version installed
    private int toVersion;               // version after update
    private String toVersionName;
    private int updatePackageSize;       // size of the update package
    /**
     * Stays zero until set, since nothing in this class updates it.
     */
    private long lastStopTime = 0;
    private String md5 = null;
    private String path = null;

    private int updateType;             // type of the update
    private boolean bindingFlag;        // flag indicates that this region must be updated together with other regions
    private Mu_UpdateProgress progress; // latest update progress

	
	
    public String getMD5() {
		return md5;
	}
	public void setMD5(String md5) {
		this.md5 = md5;
	}
	public boolean isBindingFlag() {
		return bindingFlag;
	}
	
	public long getLastStopTime() {
		return lastStopTime;
	}

	public void setLastStopTime(long lastStopTime) {
		this.lastStopTime = lastStopTime;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
    /**
     * Converts urName only while spell is null, then caches the result. A later setUrName does not
     * refresh it, but setSpell(null) forces a fresh conversion on the next call.
     */
    public String getSpell() {
    	if(spell == null){
    		spell = PinyinConverter.getInstance().convertIfChinese(urName);
    	}
		return spell;
	}
	
    /**
     * Uses the same lazy caching as getSpell, but stores only the initials the converter returns.
     */
    public String getFirstSpell() {
    	if(firstSpell==null){
    		firstSpell = PinyinConverter.getInstance().toPinyinInitials(urName);
    	}
		return firstSpell;
	}

	/**
	 * A non-null value here replaces the cache, so getSpell returns it without deriving anything
	 * from the name.
	 */
	public void setSpell(String spell) {
		this.spell = spell;
	}

	public void setFirstSpell(String firstSpell) {
		this.firstSpell = firstSpell;
	}
	
	public boolean isCollected() {
		return isCollected;
	}

	public void setCollected(boolean isCollected) {
		this.isCollected = isCollected;
	}
    public int getUrId() {
		return urId;
	}
	public void setUrId(int urId) {
		this.urId = urId;
	}
	public String getUrName() {
		return urName;
	}
	public void setUrName(String urName) {
		this.urName = urName;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public int getToVersion() {
		return toVersion;
	}
	public void setToVersion(int toVersion) {
		this.toVersion = toVersion;
	}
	public String getToVersionName() {
		return toVersionName;
	}
	public void setToVersionName(String toVersionName) {
		this.toVersionName = toVersionName;
	}
	public int getUpdatePackageSize() {
		return updatePackageSize;
	}
	public void setUpdatePackageSize(int updatePackageSize) {
		this.updatePackageSize = updatePackageSize;
	}
	public int getUpdateType() {
		return updateType;
	}
	public void setUpdateType(int updateType) {
		this.updateType = updateType;
	}
	/**
	 * Returns the same field as isBindingFlag, so the two getters are interchangeable.
	 */
	public boolean getBindingFlag() {
		return bindingFlag;
	}
	public void setBindingFlag(boolean bindingFlag) {
		this.bindingFlag = bindingFlag;
	}
	/**
	 * May be null until setProgress is called; the reference is stored as given, not copied.
	 */
	public Mu_UpdateProgress getProgress() {
		return progress;
	}
	public void setProgress(Mu_UpdateProgress progress) {
		this.progress = progress;
	}
}
