package com.torrotix.persistence.hibernate.audit;

/**
 * Names the agent (the user or process) that the audit events are recorded for.
 */
public interface IAgentHelper {

    /**
     * @return the agent of the current change
     */
    String getAgent();
}
