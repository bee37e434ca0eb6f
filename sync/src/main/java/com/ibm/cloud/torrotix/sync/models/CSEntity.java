/*
 * Base for persisted entities: each instance starts with a random UUID id and a creation time in
 * epoch milliseconds, both mapped to columns, and compares to others by id.
 */
package com.ibm.cloud.torrotix.sync.models;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@MappedSuperclass
public abstract class CSEntity implements Persisted {

	@Id
	@Column(name = "id")
	@Type(type = "uuid-char")
	private UUID id = UUID.randomUUID();

	@NotNull
	@Column(name = "date_created")
	protected Long dateCreated = new Date().getTime();

	public UUID getId() {
		return id;
	}

	/**
	 * Throws away the current id and assigns a new random UUID.
	 */
	public void setId() {
		id = UUID.randomUUID();
	}

	public Long getDateCreated() {
		return this.dateCreated;
	}

	public int compareTo(CSEntity other) {
		return this.getId().compareTo(other.getId());
	}
}
