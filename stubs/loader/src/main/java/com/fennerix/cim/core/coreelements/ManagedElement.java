// Stand-in for the program that loads the plug-in: the model class for CIM_ManagedElement.
package com.fennerix.cim.core.coreelements;

import com.fennerix.cim.core.settings.ElementSettingData;
import com.fennerix.cim.core.settings.SettingData;
import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.cim.system.fileelements.ResidesOnExtent;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ElementClass;
import com.fennerix.model.ModelInstance;

import java.util.Objects;
import java.util.Set;

public class ManagedElement extends ElementClass {

	private String instanceID;
	private String caption;
	private String description;
	private String elementName;
	private String elementLabel;

	public ManagedElement(ModelInstance model) {
		super(model);
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getElementName() {
		return elementName;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	@Override
	public String getInstanceID() {
		return instanceID;
	}

	/** Keeps the model's lookup by instance ID up to date. */
	public void setInstanceID(String instanceID) {
		String old = this.instanceID;
		this.instanceID = instanceID;
		if (!Objects.equals(old, instanceID))
			instanceIDChanged(old);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + instanceID + "]";
	}

	/*
	 * Associations. assocAdd<Association><Role>(other) links this element to other, which plays
	 * <Role>; assocSet<Association><Role> first drops the association of that name this element
	 * already has in its own role.
	 */

	protected void link(String association, String myRole, ManagedElement other, String otherRole) {
		addAssociation(new AssociationClass(association, myRole, this, otherRole, other));
	}

	protected void relink(String association, String myRole, ManagedElement other, String otherRole) {
		setAssociation(new AssociationClass(association, myRole, this, otherRole, other));
	}

	public void assocAddActiveConnectionAntecedent(ManagedElement antecedent) {
		link("ActiveConnection", "Dependent", antecedent, "Antecedent");
	}

	public void assocAddAuthorizedSubjectPrivilegedElement(ManagedElement privilegedElement) {
		link("AuthorizedSubject", "Privilege", privilegedElement, "PrivilegedElement");
	}

	public void assocAddBindsToAntecedent(ManagedElement antecedent) {
		link("BindsTo", "Dependent", antecedent, "Antecedent");
	}

	public void assocAddBindsToLANEndpointAntecedent(ManagedElement antecedent) {
		link("BindsToLANEndpoint", "Dependent", antecedent, "Antecedent");
	}

	public void assocAddCollectedSoftwareFeaturesCollection(ManagedElement collection) {
		link("CollectedSoftwareFeatures", "Member", collection, "Collection");
	}

	public void assocAddCompositeExtentBasedOnAntecedent(ManagedElement antecedent) {
		link("CompositeExtentBasedOn", "Dependent", antecedent, "Antecedent");
	}

	public void assocAddComputerSystemPackageAntecedent(ManagedElement antecedent) {
		link("ComputerSystemPackage", "Dependent", antecedent, "Antecedent");
	}

	public void assocAddComputerSystemPackageDependent(ManagedElement dependent) {
		link("ComputerSystemPackage", "Antecedent", dependent, "Dependent");
	}

	public void assocAddConcreteComponentGroupComponent(ManagedElement groupComponent) {
		link("ConcreteComponent", "PartComponent", groupComponent, "GroupComponent");
	}

	public void assocAddConcreteComponentPartComponent(ManagedElement partComponent) {
		link("ConcreteComponent", "GroupComponent", partComponent, "PartComponent");
	}

	public void assocAddConcreteDependencyAntecedent(ManagedElement antecedent) {
		link("ConcreteDependency", "Dependent", antecedent, "Antecedent");
	}

	public void assocAddConcreteIdentitySameElement(ManagedElement sameElement) {
		link("ConcreteIdentity", "SystemElement", sameElement, "SameElement");
	}

	public void assocAddControlledByDependent(ManagedElement dependent) {
		link("ControlledBy", "Antecedent", dependent, "Dependent");
	}

	public void assocAddCredentialContextElementProvidingContext(ManagedElement elementProvidingContext) {
		link("CredentialContext", "ElementInContext", elementProvidingContext, "ElementProvidingContext");
	}

	public void assocAddElementAllocatedFromPoolDependent(ManagedElement dependent) {
		link("ElementAllocatedFromPool", "Antecedent", dependent, "Dependent");
	}

	public void assocAddElementSettingElement(ManagedElement element) {
		link("ElementSetting", "Setting", element, "Element");
	}

	public void assocAddElementSoftwareIdentityAntecedent(ManagedElement antecedent) {
		link("ElementSoftwareIdentity", "Dependent", antecedent, "Antecedent");
	}

	public void assocAddFileStoragePartComponent(ManagedElement partComponent) {
		link("FileStorage", "GroupComponent", partComponent, "PartComponent");
	}

	public void assocAddHostedAccessPointDependent(ManagedElement dependent) {
		link("HostedAccessPoint", "Antecedent", dependent, "Dependent");
	}

	public void assocAddHostedDependencyDependent(ManagedElement dependent) {
		link("HostedDependency", "Antecedent", dependent, "Dependent");
	}

	public void assocAddHostedFileSystemPartComponent(ManagedElement partComponent) {
		link("HostedFileSystem", "GroupComponent", partComponent, "PartComponent");
	}

	public void assocAddHostedServiceDependent(ManagedElement dependent) {
		link("HostedService", "Antecedent", dependent, "Dependent");
	}

	public void assocAddHostingCSAntecedent(ManagedElement antecedent) {
		link("HostingCS", "Dependent", antecedent, "Antecedent");
	}

	public void assocAddInstalledOSPartComponent(ManagedElement partComponent) {
		link("InstalledOS", "GroupComponent", partComponent, "PartComponent");
	}

	public void assocAddInstalledProductImageCollection(ManagedElement collection) {
		link("InstalledProductImage", "Product", collection, "Collection");
	}

	public void assocAddInstalledSoftwareIdentitySystem(ManagedElement system) {
		link("InstalledSoftwareIdentity", "InstalledSoftware", system, "System");
	}

	public void assocAddMemberOfCollectionCollection(ManagedElement collection) {
		link("MemberOfCollection", "Member", collection, "Collection");
	}

	public void assocAddMemberOfCollectionMember(ManagedElement member) {
		link("MemberOfCollection", "Collection", member, "Member");
	}

	public void assocAddMetricDefForMEDependent(ManagedElement dependent) {
		link("MetricDefForME", "Antecedent", dependent, "Dependent");
	}

	public void assocAddMountedElementSystemElement(ManagedElement systemElement) {
		link("MountedElement", "SameElement", systemElement, "SystemElement");
	}

	public void assocAddOSProcessPartComponent(ManagedElement partComponent) {
		link("OSProcess", "GroupComponent", partComponent, "PartComponent");
	}

	public void assocAddPolicyGroupInPolicyGroupGroupComponent(ManagedElement groupComponent) {
		link("PolicyGroupInPolicyGroup", "PartComponent", groupComponent, "GroupComponent");
	}

	public void assocAddPortImplementsEndpointDependent(ManagedElement dependent) {
		link("PortImplementsEndpoint", "Antecedent", dependent, "Dependent");
	}

	public void assocAddProtocolControllerForUnitDependent(ManagedElement dependent) {
		link("ProtocolControllerForUnit", "Antecedent", dependent, "Dependent");
	}

	public void assocAddProvidesEndpointDependent(ManagedElement dependent) {
		link("ProvidesEndpoint", "Antecedent", dependent, "Dependent");
	}

	public void assocAddServiceAvailableToElementServiceProvided(ManagedElement serviceProvided) {
		link("ServiceAvailableToElement", "UserOfService", serviceProvided, "ServiceProvided");
	}

	public void assocAddServiceProcessService(ManagedElement service) {
		link("ServiceProcess", "Process", service, "Service");
	}

	public void assocAddServiceServiceDependencyDependent(ManagedElement dependent) {
		link("ServiceServiceDependency", "Antecedent", dependent, "Dependent");
	}

	public void assocAddSettingsDefineStateManagedElement(ManagedElement managedElement) {
		link("SettingsDefineState", "SettingData", managedElement, "ManagedElement");
	}

	public void assocAddSettingsDefineStateSettingData(ManagedElement settingData) {
		link("SettingsDefineState", "ManagedElement", settingData, "SettingData");
	}

	public void assocAddSwitchPortDynamicForwardingAntecedent(ManagedElement antecedent) {
		link("SwitchPortDynamicForwarding", "Dependent", antecedent, "Antecedent");
	}

	public void assocAddSystemBIOSPartComponent(ManagedElement partComponent) {
		link("SystemBIOS", "GroupComponent", partComponent, "PartComponent");
	}

	public void assocAddUseOfLogDependent(ManagedElement dependent) {
		link("UseOfLog", "Antecedent", dependent, "Dependent");
	}

	public void assocAddVirtualSystemSettingDataComponentGroupComponent(ManagedElement groupComponent) {
		link("VirtualSystemSettingDataComponent", "PartComponent", groupComponent, "GroupComponent");
	}

	public void assocSetElementStatisticalDataManagedElement(ManagedElement managedElement) {
		relink("ElementStatisticalData", "Stats", managedElement, "ManagedElement");
	}

	public void assocSetFileStorageGroupComponent(ManagedElement groupComponent) {
		relink("FileStorage", "PartComponent", groupComponent, "GroupComponent");
	}

	public void assocSetHostedAccessPointAntecedent(ManagedElement antecedent) {
		relink("HostedAccessPoint", "Dependent", antecedent, "Antecedent");
	}

	public void assocSetHostedDependencyAntecedent(ManagedElement antecedent) {
		relink("HostedDependency", "Dependent", antecedent, "Antecedent");
	}

	public void assocSetHostedServiceAntecedent(ManagedElement antecedent) {
		relink("HostedService", "Dependent", antecedent, "Antecedent");
	}

	public void assocSetInstalledOSGroupComponent(ManagedElement groupComponent) {
		relink("InstalledOS", "PartComponent", groupComponent, "GroupComponent");
	}

	public void assocSetLogManagesRecordLog(ManagedElement log) {
		relink("LogManagesRecord", "Record", log, "Log");
	}

	public void assocSetLogicalDiskBasedOnPartitionAntecedent(ManagedElement antecedent) {
		relink("LogicalDiskBasedOnPartition", "Dependent", antecedent, "Antecedent");
	}

	public void assocSetMetricInstanceAntecedent(ManagedElement antecedent) {
		relink("MetricInstance", "Dependent", antecedent, "Antecedent");
	}

	public void assocSetMountAntecedent(ManagedElement antecedent) {
		relink("Mount", "Dependent", antecedent, "Antecedent");
	}

	public void assocSetMountedElementSameElement(ManagedElement sameElement) {
		relink("MountedElement", "SystemElement", sameElement, "SameElement");
	}

	public void assocSetOwningCollectionElementOwningElement(ManagedElement owningElement) {
		relink("OwningCollectionElement", "OwnedElement", owningElement, "OwningElement");
	}

	public void assocSetOwningJobElementOwningElement(ManagedElement owningElement) {
		relink("OwningJobElement", "OwnedElement", owningElement, "OwningElement");
	}

	public void assocSetResourceAllocationFromPoolAntecedent(ManagedElement antecedent) {
		relink("ResourceAllocationFromPool", "Dependent", antecedent, "Antecedent");
	}

	public void assocSetSharedElementSystemElement(ManagedElement systemElement) {
		relink("SharedElement", "SameElement", systemElement, "SystemElement");
	}

	public void assocSetSnapshotOfVirtualSystemAntecedent(ManagedElement antecedent) {
		relink("SnapshotOfVirtualSystem", "Dependent", antecedent, "Antecedent");
	}

	public void assocSetSwitchesAmongDependent(ManagedElement dependent) {
		relink("SwitchesAmong", "Antecedent", dependent, "Dependent");
	}

	public void assocSetTransparentBridgingDynamicForwardingAntecedent(ManagedElement antecedent) {
		relink("TransparentBridgingDynamicForwarding", "Dependent", antecedent, "Antecedent");
	}

	public void assocAddElementSettingDataSettingData(SettingData settingData) {
		addAssociation(new ElementSettingData(this, settingData));
	}

	public Set<ElementSettingData> assocGetElementSettingDataSettingDatas() {
		return getAssociations(ElementSettingData.class, "ManagedElement");
	}

	public void assocAddResidesOnExtentAntecedent(StorageExtent antecedent) {
		addAssociation(new ResidesOnExtent(antecedent, this));
	}
}
