// The server-side xu object that ViewRepository calls. models/datatype.js and models/services.js
// run before this file.
var xu = {
	// the views' .view.js objects by view id, filled by ViewRepository
	views: {},

	datatypes: {
		// Returns the messages for the rows' empty required fields (only the active fields when
		// they are given): an empty list when the rows are valid.
		validate: function (viewId, dataSetId, dataTypeId, activeFields, rows) {
			var messages = [];
			var fields = (datatypes[dataTypeId] || {}).fields || {};
			for (var i = 0; i < rows.size(); i++) {
				for (var name in fields) {
					var value = rows.get(i).get(name);
					if (fields[name].required && (activeFields == null || activeFields.contains(name))
							&& (value == null || String(value) === "")) {
						messages.push(dataSetId + "[" + i + "]." + name + " is required");
					}
				}
			}
			return Java.to(messages, "java.util.List");
		}
	},

	services: {
		getServiceByAlias: function (alias) {
			return services[alias];
		}
	}
};
