/*
 * Opens one MapDB file at the path from MarkConfig, memory-mapped and transactional, and exposes
 * three string-to-string hash maps in it as named beans: file_info, task_db and sub_task_db. Each
 * map bean depends on the DB bean, and createOrOpen reuses data persisted by earlier runs.
 */
package com.zenrovo.mark.sdk.mark.config;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;

public class MapDbConfig {
	
	@Autowired
	private MarkConfig markConfig;
	
	/**
	 * Spring calls close when the context shuts down, and closeOnJvmShutdown also closes the file
	 * if the JVM exits without that; with transactions enabled, map writes are durable only after
	 * a commit on the DB.
	 */
	@Bean(destroyMethod="close")
	public DB fileDB() {
		return DBMaker.fileDB(markConfig.getDbMapPath()).fileMmapEnable().transactionEnable().closeOnJvmShutdown().make();
	}
	
	@Bean(name="fileDbMap")
	public HTreeMap<String, String> fileDbMap(DB db) {
		 return db.hashMap("file_info")
		.keySerializer(Serializer.STRING)
		.valueSerializer(Serializer.STRING)
		.createOrOpen();
	}
	
	@Bean(name="taskDBMap")
	public HTreeMap<String, String> taskDBMap(DB db) {
		return db.hashMap("task_db")
				.keySerializer(Serializer.STRING)
				.valueSerializer(Serializer.STRING)
				.createOrOpen();
	}
	
	@Bean(name="subTaskDBMap")
	public HTreeMap<String, String> subTaskDbMap(DB db)
	{
		return db.hashMap("sub_task_db")
				.keySerializer(Serializer.STRING)
				.valueSerializer(Serializer.STRING)
				.createOrOpen();
	}

}
