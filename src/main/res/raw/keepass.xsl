<?xml version="1.0" encoding="UTF-8"?>
<!-- KeePass 2 XML export (KeePassFile/Root/Group/Entry) to the wallet import format: one target
     per entry (not the History copies), its group's name as groupName, its UUID as externalId. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/">
    <targets>
      <xsl:for-each select="//Group/Entry">
        <target>
          <name><xsl:value-of select="String[Key='Title']/Value"/></name>
          <groupName><xsl:value-of select="../Name"/></groupName>
          <type>Website</type>
          <externalId><xsl:value-of select="UUID"/></externalId>
          <xsl:for-each select="String[Key!='Title']">
            <field>
              <xsl:choose>
                <xsl:when test="Key='UserName'"><xsl:attribute name="name">Login</xsl:attribute></xsl:when>
                <xsl:otherwise><xsl:attribute name="name"><xsl:value-of select="Key"/></xsl:attribute></xsl:otherwise>
              </xsl:choose>
              <xsl:choose>
                <xsl:when test="Key='Password'"><xsl:attribute name="type">P</xsl:attribute></xsl:when>
                <xsl:when test="Key='URL'"><xsl:attribute name="type">U</xsl:attribute></xsl:when>
                <xsl:when test="Key='Notes'"><xsl:attribute name="type">T</xsl:attribute></xsl:when>
              </xsl:choose>
              <xsl:value-of select="Value"/>
            </field>
          </xsl:for-each>
        </target>
      </xsl:for-each>
    </targets>
  </xsl:template>
</xsl:stylesheet>
