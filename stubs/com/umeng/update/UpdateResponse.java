package com.umeng.update;

/**
 * Stand-in for the update service's answer (the service is not rebuilt). The stand-in never has
 * a newer build, so no answer carries one.
 */
public class UpdateResponse {
}
