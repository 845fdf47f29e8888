package com.fennerix.discovery.probe.wmi.cimxml;

// This interface describes a Property. That property can have different types
public interface Property {
    String getName();
}
