<?xml version="1.0" encoding="UTF-8"?>
<!--
  Converts a legacy .tmm dataset (METADATA/META[@NAME][@CONTENT]) into a .gtm dataset.
  Used by FileOpenPlugin when a .tmm is opened.

  Parameter FILE: name of the record file (the .tmm name with ".xml" in place of ".tmm"). It becomes
  gt:filename; the record filter then puts its own extension on it.

  dc.title -> hgis:title, dc.description -> hgis:description, dc.format -> gt:detaDefinition,
  dc.coverage.t.early / dc.coverage.t.late -> gt:begin / gt:end, t2map.layertype -> hgis:layerType
  (DefaultLayer when absent). A .tmm written by T2Map may hold dc.coverage.t.early twice, the
  first one empty, so the last non-empty value of each key is taken; all but the description are
  trimmed, as the readers do not trim them.
-->
<xsl:stylesheet version="1.0"
		xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:gt="http://www.h-gis.org/gt"
		xmlns:hgis="http://www.h-gis.org/hgis"
		xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">

	<xsl:output method="xml" encoding="UTF-8" indent="yes"/>

	<xsl:param name="FILE"/>

	<xsl:template match="/">
		<xsl:variable name="layerType">
			<xsl:call-template name="meta">
				<xsl:with-param name="name" select="'t2map.layertype'"/>
			</xsl:call-template>
		</xsl:variable>
		<gt:gtm version="1.1">
			<gt:metadata>
				<gt:dataVersion>1.0</gt:dataVersion>
				<gt:temporal>
					<gt:begin><xsl:call-template name="meta"><xsl:with-param name="name" select="'dc.coverage.t.early'"/></xsl:call-template></gt:begin>
					<gt:end><xsl:call-template name="meta"><xsl:with-param name="name" select="'dc.coverage.t.late'"/></xsl:call-template></gt:end>
				</gt:temporal>
				<hgis:hgisMetadata version="1.1">
					<hgis:title><xsl:call-template name="meta"><xsl:with-param name="name" select="'dc.title'"/></xsl:call-template></hgis:title>
					<hgis:identifier/>
					<hgis:creater/>
					<hgis:description><xsl:value-of select="(/METADATA/META[@NAME = 'dc.description'][normalize-space(@CONTENT) != ''])[last()]/@CONTENT"/></hgis:description>
				</hgis:hgisMetadata>
			</gt:metadata>
			<gt:resource>
				<gt:filename><xsl:value-of select="$FILE"/></gt:filename>
				<gt:detaDefinition><xsl:call-template name="meta"><xsl:with-param name="name" select="'dc.format'"/></xsl:call-template></gt:detaDefinition>
			</gt:resource>
			<gt:application>
				<hgis:hgisApplications version="1.1">
					<hgis:common/>
					<hgis:time version="1.1">
						<hgis:layerType>
							<xsl:choose>
								<xsl:when test="string-length($layerType) &gt; 0"><xsl:value-of select="$layerType"/></xsl:when>
								<xsl:otherwise>DefaultLayer</xsl:otherwise>
							</xsl:choose>
						</hgis:layerType>
					</hgis:time>
				</hgis:hgisApplications>
			</gt:application>
		</gt:gtm>
	</xsl:template>

	<!-- The last non-empty CONTENT of the META elements of the given NAME, trimmed. -->
	<xsl:template name="meta">
		<xsl:param name="name"/>
		<xsl:value-of select="normalize-space((/METADATA/META[@NAME = $name][normalize-space(@CONTENT) != ''])[last()]/@CONTENT)"/>
	</xsl:template>

</xsl:stylesheet>
