<?xml version="1.0" encoding="UTF-8"?><scm:schema xmlns:scm="http://ns.welromex.com/schema-component-model" generatedAt="2026-12-12T15:16:04.719000522Z" xsdVersion="1.1">
  <scm:complexType id="C0" name="stringWithinMapType" targetNamespace="http://www.w3.org/2005/xpath-functions" base="C1" derivationMethod="extension" abstract="false" variety="simple" simpleType="#string">
    <scm:attributeUse required="true" inheritable="false" ref="C2"/>
    <scm:attributeUse required="false" inheritable="false" ref="C3" default="false">
      <scm:default lexicalForm="false">
        <scm:item type="#boolean" value="false"/>
      </scm:default>
    </scm:attributeUse>
    <scm:attributeUse required="false" inheritable="false" ref="C4" default="false">
      <scm:default lexicalForm="false">
        <scm:item type="#boolean" value="false"/>
      </scm:default>
    </scm:attributeUse>
    <scm:attributeWildcard ref="C5"/>
  </scm:complexType>
  <scm:complexType id="C1" name="stringType" targetNamespace="http://www.w3.org/2005/xpath-functions" base="#string" derivationMethod="extension" abstract="false" variety="simple" simpleType="#string">
    <scm:attributeUse required="false" inheritable="false" ref="C4" default="false">
      <scm:default lexicalForm="false">
        <scm:item type="#boolean" value="false"/>
      </scm:default>
    </scm:attributeUse>
    <scm:attributeWildcard ref="C5"/>
  </scm:complexType>
  <scm:complexType id="C6" name="mapWithinMapType" targetNamespace="http://www.w3.org/2005/xpath-functions" base="C7" derivationMethod="extension" abstract="false" variety="element-only">
    <scm:attributeUse required="true" inheritable="false" ref="C2"/>
    <scm:attributeUse required="false" inheritable="false" ref="C3" default="false">
      <scm:default lexicalForm="false">
        <scm:item type="#boolean" value="false"/>
      </scm:default>
    </scm:attributeUse>
    <scm:attributeWildcard ref="C8"/>
    <scm:modelGroupParticle minOccurs="1" maxOccurs="1">
      <scm:sequence>
        <scm:modelGroupParticle minOccurs="0" maxOccurs="unbounded">
          <scm:choice>
            <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C9"/>
            <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C10"/>
            <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C11"/>
            <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C12"/>
            <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C13"/>
            <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C14"/>
          </scm:choice>
        </scm:modelGroupParticle>
      </scm:sequence>
    </scm:modelGroupParticle>
    <scm:finiteStateMachine initialState="0">
      <scm:state nr="0" final="true">
        <scm:edge term="C14" to="1"/>
        <scm:edge term="C11" to="1"/>
        <scm:edge term="C13" to="1"/>
        <scm:edge term="C12" to="1"/>
        <scm:edge term="C9" to="1"/>
        <scm:edge term="C10" to="1"/>
      </scm:state>
      <scm:state nr="1" final="true">
        <scm:edge term="C14" to="1"/>
        <scm:edge term="C11" to="1"/>
        <scm:edge term="C13" to="1"/>
        <scm:edge term="C12" to="1"/>
        <scm:edge term="C9" to="1"/>
        <scm:edge term="C10" to="1"/>
      </scm:state>
    </scm:finiteStateMachine>
  </scm:complexType>
  <scm:complexType id="C15" name="group-type" targetNamespace="http://www.w3.org/2005/xpath-functions" base="#anyType" derivationMethod="restriction" abstract="false" variety="mixed">
    <scm:attributeUse required="false" inheritable="false" ref="C16"/>
    <scm:elementParticle minOccurs="0" maxOccurs="unbounded" ref="C17"/>
    <scm:finiteStateMachine initialState="0">
      <scm:state nr="0" final="true">
        <scm:edge term="C17" to="1"/>
      </scm:state>
      <scm:state nr="1" final="true">
        <scm:edge term="C17" to="1"/>
      </scm:state>
    </scm:finiteStateMachine>
  </scm:complexType>
  <scm:complexType id="C7" name="mapType" targetNamespace="http://www.w3.org/2005/xpath-functions" base="#anyType" derivationMethod="restriction" abstract="false" variety="element-only">
    <scm:attributeWildcard ref="C8"/>
    <scm:modelGroupParticle minOccurs="0" maxOccurs="unbounded">
      <scm:choice>
        <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C9"/>
        <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C10"/>
        <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C11"/>
        <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C12"/>
        <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C13"/>
        <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C14"/>
      </scm:choice>
    </scm:modelGroupParticle>
    <scm:finiteStateMachine initialState="0">
      <scm:state nr="0" final="true">
        <scm:edge term="C14" to="1"/>
        <scm:edge term="C11" to="1"/>
        <scm:edge term="C13" to="1"/>
        <scm:edge term="C12" to="1"/>
        <scm:edge term="C9" to="1"/>
        <scm:edge term="C10" to="1"/>
      </scm:state>
      <scm:state nr="1" final="true">
        <scm:edge term="C14" to="1"/>
        <scm:edge term="C11" to="1"/>
        <scm:edge term="C13" to="1"/>
        <scm:edge term="C12" to="1"/>
        <scm:edge term="C9" to="1"/>
        <scm:edge term="C10" to="1"/>
      </scm:state>
    </scm:finiteStateMachine>
  </scm:complexType>
  <scm:complexType id="C18" name="arrayWithinMapType" targetNamespace="http://www.w3.org/2005/xpath-functions" base="C19" derivationMethod="extension" abstract="false" variety="element-only">
    <scm:attributeUse required="true" inheritable="false" ref="C2"/>
    <scm:attributeUse required="false" inheritable="false" ref="C3" default="false">
      <scm:default lexicalForm="false">
        <scm:item type="#boolean" value="false"/>
      </scm:default>
    </scm:attributeUse>
    <scm:attributeWildcard ref="C20"/>
    <scm:modelGroupParticle minOccurs="1" maxOccurs="1">
      <scm:sequence>
        <scm:modelGroupParticle minOccurs="0" maxOccurs="unbounded">
          <scm:choice>
            <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C21"/>
            <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C22"/>
            <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C23"/>
            <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C24"/>
            <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C25"/>
            <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C26"/>
          </scm:choice>
        </scm:modelGroupParticle>
      </scm:sequence>
    </scm:modelGroupParticle>
    <scm:finiteStateMachine initialState="0">
      <scm:state nr="0" final="true">
        <scm:edge term="C21" to="1"/>
        <scm:edge term="C22" to="1"/>
        <scm:edge term="C24" to="1"/>
        <scm:edge term="C23" to="1"/>
        <scm:edge term="C25" to="1"/>
        <scm:edge term="C26" to="1"/>
      </scm:state>
      <scm:state nr="1" final="true">
        <scm:edge term="C21" to="1"/>
        <scm:edge term="C22" to="1"/>
        <scm:edge term="C24" to="1"/>
        <scm:edge term="C23" to="1"/>
        <scm:edge term="C25" to="1"/>
        <scm:edge term="C26" to="1"/>
      </scm:state>
    </scm:finiteStateMachine>
  </scm:complexType>
  <scm:simpleType id="C27" name="finiteNumberType" targetNamespace="http://www.w3.org/2005/xpath-functions" base="#double" variety="atomic" primitiveType="#double">
    <scm:minExclusive value="-INF"/>
    <scm:maxExclusive value="INF"/>
  </scm:simpleType>
  <scm:complexType id="C28" name="nullWithinMapType" targetNamespace="http://www.w3.org/2005/xpath-functions" base="C29" derivationMethod="extension" abstract="false" variety="empty">
    <scm:attributeUse required="true" inheritable="false" ref="C2"/>
    <scm:attributeUse required="false" inheritable="false" ref="C3" default="false">
      <scm:default lexicalForm="false">
        <scm:item type="#boolean" value="false"/>
      </scm:default>
    </scm:attributeUse>
    <scm:attributeWildcard ref="C30"/>
    <scm:finiteStateMachine initialState="0">
      <scm:state nr="0" final="true"/>
    </scm:finiteStateMachine>
  </scm:complexType>
  <scm:complexType id="C31" name="numberType" targetNamespace="http://www.w3.org/2005/xpath-functions" base="C27" derivationMethod="extension" abstract="false" variety="simple" simpleType="C27">
    <scm:attributeWildcard ref="C32"/>
  </scm:complexType>
  <scm:complexType id="C33" name="booleanWithinMapType" targetNamespace="http://www.w3.org/2005/xpath-functions" base="C34" derivationMethod="extension" abstract="false" variety="simple" simpleType="#boolean">
    <scm:attributeUse required="true" inheritable="false" ref="C2"/>
    <scm:attributeUse required="false" inheritable="false" ref="C3" default="false">
      <scm:default lexicalForm="false">
        <scm:item type="#boolean" value="false"/>
      </scm:default>
    </scm:attributeUse>
    <scm:attributeWildcard ref="C35"/>
  </scm:complexType>
  <scm:complexType id="C36" name="analyze-string-result-type" targetNamespace="http://www.w3.org/2005/xpath-functions" base="#anyType" derivationMethod="restriction" abstract="false" variety="mixed">
    <scm:modelGroupParticle minOccurs="0" maxOccurs="unbounded">
      <scm:choice>
        <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C37"/>
        <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C38"/>
      </scm:choice>
    </scm:modelGroupParticle>
    <scm:finiteStateMachine initialState="0">
      <scm:state nr="0" final="true">
        <scm:edge term="C37" to="1"/>
        <scm:edge term="C38" to="1"/>
      </scm:state>
      <scm:state nr="1" final="true">
        <scm:edge term="C37" to="1"/>
        <scm:edge term="C38" to="1"/>
      </scm:state>
    </scm:finiteStateMachine>
  </scm:complexType>
  <scm:complexType id="C29" name="nullType" targetNamespace="http://www.w3.org/2005/xpath-functions" base="#anyType" derivationMethod="restriction" abstract="false" variety="empty">
    <scm:attributeWildcard ref="C30"/>
    <scm:finiteStateMachine initialState="0">
      <scm:state nr="0" final="true"/>
    </scm:finiteStateMachine>
  </scm:complexType>
  <scm:complexType id="C39" name="match-type" targetNamespace="http://www.w3.org/2005/xpath-functions" base="#anyType" derivationMethod="restriction" abstract="false" variety="mixed">
    <scm:elementParticle minOccurs="0" maxOccurs="unbounded" ref="C17"/>
    <scm:finiteStateMachine initialState="0">
      <scm:state nr="0" final="true">
        <scm:edge term="C17" to="1"/>
      </scm:state>
      <scm:state nr="1" final="true">
        <scm:edge term="C17" to="1"/>
      </scm:state>
    </scm:finiteStateMachine>
  </scm:complexType>
  <scm:complexType id="C34" name="booleanType" targetNamespace="http://www.w3.org/2005/xpath-functions" base="#boolean" derivationMethod="extension" abstract="false" variety="simple" simpleType="#boolean">
    <scm:attributeWildcard ref="C35"/>
  </scm:complexType>
  <scm:complexType id="C19" name="arrayType" targetNamespace="http://www.w3.org/2005/xpath-functions" base="#anyType" derivationMethod="restriction" abstract="false" variety="element-only">
    <scm:attributeWildcard ref="C20"/>
    <scm:modelGroupParticle minOccurs="0" maxOccurs="unbounded">
      <scm:choice>
        <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C21"/>
        <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C22"/>
        <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C23"/>
        <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C24"/>
        <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C25"/>
        <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C26"/>
      </scm:choice>
    </scm:modelGroupParticle>
    <scm:finiteStateMachine initialState="0">
      <scm:state nr="0" final="true">
        <scm:edge term="C21" to="1"/>
        <scm:edge term="C22" to="1"/>
        <scm:edge term="C24" to="1"/>
        <scm:edge term="C23" to="1"/>
        <scm:edge term="C25" to="1"/>
        <scm:edge term="C26" to="1"/>
      </scm:state>
      <scm:state nr="1" final="true">
        <scm:edge term="C21" to="1"/>
        <scm:edge term="C22" to="1"/>
        <scm:edge term="C24" to="1"/>
        <scm:edge term="C23" to="1"/>
        <scm:edge term="C25" to="1"/>
        <scm:edge term="C26" to="1"/>
      </scm:state>
    </scm:finiteStateMachine>
  </scm:complexType>
  <scm:complexType id="C40" name="numberWithinMapType" targetNamespace="http://www.w3.org/2005/xpath-functions" base="C31" derivationMethod="extension" abstract="false" variety="simple" simpleType="C27">
    <scm:attributeUse required="true" inheritable="false" ref="C2"/>
    <scm:attributeUse required="false" inheritable="false" ref="C3" default="false">
      <scm:default lexicalForm="false">
        <scm:item type="#boolean" value="false"/>
      </scm:default>
    </scm:attributeUse>
    <scm:attributeWildcard ref="C32"/>
  </scm:complexType>
  <scm:element id="C21" name="map" targetNamespace="http://www.w3.org/2005/xpath-functions" type="C7" global="true" nillable="false" abstract="false">
    <scm:identityConstraint ref="C41"/>
  </scm:element>
  <scm:element id="C22" name="array" targetNamespace="http://www.w3.org/2005/xpath-functions" type="C19" global="true" nillable="false" abstract="false"/>
  <scm:element id="C23" name="string" targetNamespace="http://www.w3.org/2005/xpath-functions" type="C1" global="true" nillable="false" abstract="false"/>
  <scm:element id="C25" name="boolean" targetNamespace="http://www.w3.org/2005/xpath-functions" type="C34" global="true" nillable="false" abstract="false"/>
  <scm:element id="C37" name="match" targetNamespace="http://www.w3.org/2005/xpath-functions" type="C39" global="true" nillable="false" abstract="false"/>
  <scm:element id="C17" name="group" targetNamespace="http://www.w3.org/2005/xpath-functions" type="C15" global="true" nillable="false" abstract="false"/>
  <scm:element id="C24" name="number" targetNamespace="http://www.w3.org/2005/xpath-functions" type="C31" global="true" nillable="false" abstract="false"/>
  <scm:element id="C42" name="analyze-string-result" targetNamespace="http://www.w3.org/2005/xpath-functions" type="C36" global="true" nillable="false" abstract="false"/>
  <scm:element id="C26" name="null" targetNamespace="http://www.w3.org/2005/xpath-functions" type="C29" global="true" nillable="false" abstract="false"/>
  <scm:element id="C38" name="non-match" targetNamespace="http://www.w3.org/2005/xpath-functions" type="#string" global="true" nillable="false" abstract="false"/>
  <scm:attributeGroup id="C43" name="key-group" targetNamespace="http://www.w3.org/2005/xpath-functions">
    <scm:attributeUse required="true" inheritable="false" ref="C2"/>
    <scm:attributeUse required="false" inheritable="false" ref="C3" default="false">
      <scm:default lexicalForm="false">
        <scm:item type="#boolean" value="false"/>
      </scm:default>
    </scm:attributeUse>
  </scm:attributeGroup>
  <scm:attribute id="C2" name="key" type="#string" global="false"/>
  <scm:attribute id="C3" name="escaped-key" type="#boolean" global="false"/>
  <scm:attribute id="C4" name="escaped" type="#boolean" global="false"/>
  <scm:wildcard id="C5" processContents="skip" constraint="not" namespaces="##local http://www.w3.org/2005/xpath-functions"/>
  <scm:wildcard id="C8" processContents="skip" constraint="not" namespaces="##local http://www.w3.org/2005/xpath-functions"/>
  <scm:element id="C9" name="map" targetNamespace="http://www.w3.org/2005/xpath-functions" type="C6" global="false" containingComplexType="C7" nillable="false" abstract="false">
    <scm:identityConstraint ref="C44"/>
  </scm:element>
  <scm:element id="C10" name="array" targetNamespace="http://www.w3.org/2005/xpath-functions" type="C18" global="false" containingComplexType="C7" nillable="false" abstract="false"/>
  <scm:element id="C11" name="string" targetNamespace="http://www.w3.org/2005/xpath-functions" type="C0" global="false" containingComplexType="C7" nillable="false" abstract="false"/>
  <scm:element id="C12" name="number" targetNamespace="http://www.w3.org/2005/xpath-functions" type="C40" global="false" containingComplexType="C7" nillable="false" abstract="false"/>
  <scm:element id="C13" name="boolean" targetNamespace="http://www.w3.org/2005/xpath-functions" type="C33" global="false" containingComplexType="C7" nillable="false" abstract="false"/>
  <scm:element id="C14" name="null" targetNamespace="http://www.w3.org/2005/xpath-functions" type="C28" global="false" containingComplexType="C7" nillable="false" abstract="false"/>
  <scm:attribute id="C16" name="nr" type="#positiveInteger" global="false"/>
  <scm:wildcard id="C20" processContents="skip" constraint="not" namespaces="##local http://www.w3.org/2005/xpath-functions"/>
  <scm:wildcard id="C30" processContents="skip" constraint="not" namespaces="##local http://www.w3.org/2005/xpath-functions"/>
  <scm:wildcard id="C32" processContents="skip" constraint="not" namespaces="##local http://www.w3.org/2005/xpath-functions"/>
  <scm:wildcard id="C35" processContents="skip" constraint="not" namespaces="##local http://www.w3.org/2005/xpath-functions"/>
  <scm:unique id="C41" name="unique-key" targetNamespace="http://www.w3.org/2005/xpath-functions">
    <scm:selector xpath="*" defaultNamespace=""/>
    <scm:field xpath="@key" defaultNamespace=""/>
    <scm:field xpath="@escaped-key" defaultNamespace=""/>
  </scm:unique>
  <scm:unique id="C44" name="unique-key-2" targetNamespace="http://www.w3.org/2005/xpath-functions">
    <scm:selector xpath="*" defaultNamespace=""/>
    <scm:field xpath="@key" defaultNamespace=""/>
    <scm:field xpath="@escaped-key" defaultNamespace=""/>
  </scm:unique>
</scm:schema><?Σ c0b7dc4b?>
